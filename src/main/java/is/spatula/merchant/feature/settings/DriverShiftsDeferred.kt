package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.DriverShiftTotalsDto
import `is`.spatula.merchant.core.network.safeApiCallSimple

/** Fetches driver shift totals. */
private suspend fun SettingsViewModel.driverShiftsDeferred(): ApiResponse<DriverShiftTotalsDto> =
    safeApiCallSimple { api.getDriverShiftTotals() }
