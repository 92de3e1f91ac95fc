package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.DriverShiftTotalsDto

/** Fetch driver shift totals from the API. */
private suspend fun SettingsViewModel.fetchDriverShifts(): ApiResponse<DriverShiftTotalsDto> = api.getDriverShiftTotals()
