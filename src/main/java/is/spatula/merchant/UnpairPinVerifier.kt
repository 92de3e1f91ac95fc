/*
 * Checks a manager PIN with the server before unpairing, records the entered PIN in shared state,
 * and turns the API result into an authorized or rejected outcome.
 */
package `is`.spatula.merchant

import androidx.compose.runtime.MutableState

import `is`.spatula.merchant.core.di.api
import `is`.spatula.merchant.core.network.safeApiCallSimple
import `is`.spatula.merchant.core.network.isNoConnection
import `is`.spatula.merchant.core.network.models.AuthorizeActionRequest
import `is`.spatula.merchant.ui.components.ManagerPinResult

internal class UnpairPinVerifier(
    private val activity: MainActivity,
    private val unpairPin: MutableState<String>,
) {
    suspend fun verify(pin: String): ManagerPinResult {
        unpairPin.value = pin
        val apiService = activity.applicationContext.api
        val result = safeApiCallSimple { apiService.authorizeAction(AuthorizeActionRequest(pin, "unpair_device")) }
        val data = result.data
        // Authorization needs a successful call, a body and its authorized flag; any missing piece
        // is a rejection.
        return if (result.success && data != null && data.authorized) {
            ManagerPinResult.Authorized(data.pinVerificationToken)
        } else {
            val reason = if (result.error.isNoConnection()) {
                activity.getString(R.string.pin_no_connection)
            } else {
                // Rejection text prefers the server's reason, then the error's message, then a
                // generic incorrect-PIN string.
                data?.reason ?: result.error?.displayMessage
                    ?: activity.getString(R.string.error_incorrect_pin)
            }
            ManagerPinResult.Rejected(reason)
        }
    }
}
