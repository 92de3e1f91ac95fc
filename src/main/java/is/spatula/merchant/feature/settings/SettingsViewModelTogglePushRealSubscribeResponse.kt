/*
 * Wraps the given FCM token in a subscribe request, sends it to the API and returns the response.
 */
package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.FcmSubscribeRequest

private suspend fun SettingsViewModel.togglePushRealSubscribeResponse(token: String?): ApiResponse<Unit> =
    api.subscribeFcm(FcmSubscribeRequest(fcmToken = token!!))
