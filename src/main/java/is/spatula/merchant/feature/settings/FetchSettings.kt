package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.StoreSettingsDto

/** Fetch store settings from the API. */
private suspend fun SettingsViewModel.fetchSettings(): ApiResponse<StoreSettingsDto> = api.getSettings()
