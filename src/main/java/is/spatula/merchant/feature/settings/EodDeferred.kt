package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.EodReportDto
import `is`.spatula.merchant.core.network.safeApiCallSimple

/** Fetches the end-of-day report. */
private suspend fun SettingsViewModel.eodDeferred(): ApiResponse<EodReportDto> =
    safeApiCallSimple { api.getEodReport() }
