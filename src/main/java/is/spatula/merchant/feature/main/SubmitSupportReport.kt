/*
 * Sends a support report to the API and returns its response without checking or changing it.
 */
package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.SupportReportRequest
import `is`.spatula.merchant.core.network.models.SupportReportResponse

internal suspend fun MainViewModel.submitSupportReport(request: SupportReportRequest): ApiResponse<SupportReportResponse> =
    api.sendSupportReport(request)
