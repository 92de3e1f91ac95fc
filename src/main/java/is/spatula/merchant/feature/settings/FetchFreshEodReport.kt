package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.EodReportDto

/** Fetch a fresh EOD report from the API using the EOD date from state. */
private suspend fun SettingsViewModel.fetchFreshEodReport(state: SettingsViewModel.UiState): ApiResponse<EodReportDto> =
    api.getEodReport(date = state.eodDate?.toString())
