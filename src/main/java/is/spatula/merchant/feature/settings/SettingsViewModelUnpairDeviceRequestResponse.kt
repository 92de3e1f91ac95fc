/*
 * Wraps the given PIN in an unpair request and returns the API's response.
 */
package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.UnpairRequest

private suspend fun SettingsViewModel.unpairDeviceRequestResponse(pin: String): ApiResponse<Unit> =
    api.unpairDevice(UnpairRequest(pin = pin))
