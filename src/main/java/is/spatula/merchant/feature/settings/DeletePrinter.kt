package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse

/** Delete a printer by ID on the API. */
private suspend fun SettingsViewModel.deletePrinter(printerId: String): ApiResponse<Unit> = api.deletePrinter(printerId)
