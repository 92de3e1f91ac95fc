/*
 * Registers the given push token with the server and returns the raw API response.
 */
package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.FcmSubscribeRequest

internal suspend fun MainViewModel.enablePushFromOnboardingResponse(token: String): ApiResponse<Unit> =
  api.subscribeFcm(FcmSubscribeRequest(token))
