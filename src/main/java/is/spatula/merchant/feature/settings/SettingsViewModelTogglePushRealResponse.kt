/*
 * Returns the API's response to an FCM unsubscribe call unchanged.
 */
package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse

private suspend fun SettingsViewModel.togglePushRealUnsubscribeResponse(): ApiResponse<Unit> = api.unsubscribeFcm()
