/*
 * Sends the extra busy minutes to the server and returns the raw response, which setBusy checks.
 */
package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.BusyRequest
import `is`.spatula.merchant.core.network.models.BusyResponse

internal suspend fun MainViewModel.setBusyResult(extraMinutes: Int): ApiResponse<BusyResponse> =
    api.setBusy(BusyRequest(extraMinutes))
