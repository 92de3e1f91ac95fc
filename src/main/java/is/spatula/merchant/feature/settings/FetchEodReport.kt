package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.EodReportDto

import java.time.LocalDate

/** Fetch the EOD report for the given date from the API. */
private suspend fun SettingsViewModel.fetchEodReport(date: LocalDate?): ApiResponse<EodReportDto> = api.getEodReport(date = date?.toString())
