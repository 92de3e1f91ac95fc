/*
 * Pairs this device with a store by sending a six-digit keypad code or a one-tap demo token to
 * each known API host in turn until one accepts it. Progress goes to two independent StateFlows:
 * uiState for the keypad flow and for success from either flow, and demoUiState for the demo
 * button; code holds the cleaned digits. Both entry points refuse to start while either flow is
 * Loading, and both run pairWithCascade. That function commits the accepting host and saves the
 * returned credentials, or turns the failure into an error message.
 */
package `is`.spatula.merchant.feature.pairing

import android.app.Application
import android.util.Log

import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.auth.DeviceAuthRepository
import `is`.spatula.merchant.core.network.ApiHostProvider
import `is`.spatula.merchant.core.network.ApiService
import `is`.spatula.merchant.core.network.isNoConnection
import `is`.spatula.merchant.core.network.safeApiCallSimple
import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.PairDeviceRequest
import `is`.spatula.merchant.core.network.models.PairDeviceResponse

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class PairingViewModel
    @Inject
    constructor(
        private val app: Application,
        private val api: ApiService,
        private val deviceAuth: DeviceAuthRepository,
        private val hostProvider: ApiHostProvider,
    ) : ViewModel() {
        // This state also becomes Success after a demo pairing, because handlePairSuccess writes
        // here for both flows.
        sealed class UiState {
            data object Idle : UiState()

            data object Loading : UiState()

            data class Success(
                val storeName: String,
            ) : UiState()

            data class Error(
                val message: String,
            ) : UiState()
        }

        private val _uiState = MutableStateFlow<UiState>(UiState.Idle)
        val uiState: StateFlow<UiState> = _uiState.asStateFlow()

        // There is no Success case, because a successful pairing resets this to Idle and reports
        // success through uiState.
        sealed class DemoUiState {
            data object Idle : DemoUiState()

            data object Loading : DemoUiState()

            data class Error(
                val message: String,
            ) : DemoUiState()
        }

        private val _demoUiState = MutableStateFlow<DemoUiState>(DemoUiState.Idle)
        val demoUiState: StateFlow<DemoUiState> = _demoUiState.asStateFlow()

        private val _code = MutableStateFlow("")
        val code: StateFlow<String> = _code.asStateFlow()

        fun updateCode(newCode: String) {
            // Non-digits are dropped before cutting to six, so "12-34 5678" becomes "12345678" and
            // then "123456". Any update that leaves six digits submits, unless a pairing is
            // already Loading.
            val digits = newCode.filter { it.isDigit() }.take(6)
            _code.value = digits
            if (digits.length == 6) {
                pairDevice(digits)
            }
        }

        fun clearCode() {
            _code.value = ""
            // Also reset any pairing error so the screen is ready for new input.
            _uiState.value = UiState.Idle
        }

        /**
         * One-tap demo pairing with the built-in demo pairing code. It uses a
         * separate [DemoUiState] channel so its Loading/Error don't collide
         * with the numeric-keypad [uiState], and reports
         * [R.string.error_demo_not_configured] when the demo code is empty.
         */
        fun pairWithDemo() {
            if (_uiState.value is UiState.Loading || _demoUiState.value is DemoUiState.Loading) return
            if ("647793".isEmpty()) {
                _demoUiState.value = DemoUiState.Error(
                    app.getString(R.string.error_demo_not_configured),
                )
                return
            }
            // Only the demo channel shows Loading; uiState keeps its current value until the
            // pairing ends.
            _demoUiState.value = DemoUiState.Loading
            pairWithCascade(
                token = "647793",
                demo = true,
                failureError = R.string.error_demo_token_invalid,
            )
        }

        private fun pairDevice(code: String) {
            // Either flow in flight blocks the keypad, so it never starts a second host cascade
            // over a running one.
            if (_uiState.value is UiState.Loading || _demoUiState.value is DemoUiState.Loading) return
            _uiState.value = UiState.Loading
            pairWithCascade(token = code, demo = false, failureError = R.string.error_invalid_pairing_code)
        }

        private fun pairWithCascade(
            token: String,
            demo: Boolean,
            @StringRes failureError: Int,
        ) {
            viewModelScope.launch {
                var lastResponse: ApiResponse<PairDeviceResponse>? = null
                // This starts true and turns false once any host returns an error other than
                // no-connection. For example, if host A is offline and host B rejects the code, it
                // ends false, so the keypad shows the invalid-code message.
                var everyHostUnreachable = true
                // Hosts are tried in knownHosts order, with beginPairingAttempt called for each
                // one before its request. The first success stops the loop, and later hosts are
                // not contacted.
                for (host in hostProvider.knownHosts) {
                    hostProvider.beginPairingAttempt(host)
                    val response =
                        safeApiCallSimple { api.pairDevice(PairDeviceRequest(token)) }
                    lastResponse = response
                    val pairData = response.data
                    // A successful response with null data counts as a failure and the loop moves
                    // on to the next host.
                    if (response.success && pairData != null) {
                        hostProvider.commitPairedHost(host)
                        handlePairSuccess(pairData)
                        return@launch
                    }
                    if (!response.error.isNoConnection()) everyHostUnreachable = false
                }
                // Every known host failed; end the pairing attempt.
                hostProvider.cancelPairing()
                if (_uiState.value is UiState.Success) return@launch
                // If knownHosts is empty, lastResponse stays null and everyHostUnreachable stays
                // true. The keypad then reports no connection, and the demo falls back to
                // failureError.
                val displayError = lastResponse?.error
                Log.w("PairingViewModel", "pair failed on all hosts: demo=$demo requestId=${displayError?.requestId}")
                // Only the demo flow uses the server's displayMessage; the keypad flow always
                // shows a local string.
                if (demo) {
                    _demoUiState.value = DemoUiState.Error(
                        displayError?.displayMessage ?: app.getString(failureError),
                    )
                } else if (everyHostUnreachable) {
                    _uiState.value = UiState.Error(app.getString(R.string.pairing_no_connection))
                } else {
                    _uiState.value = UiState.Error(app.getString(failureError))
                    // Only a rejected code clears the input; when no host could be reached, the
                    // digits are kept so they can be retried.
                    _code.value = ""
                }
            }
        }

        // The demo channel is reset first so its spinner stops, whichever flow succeeded.
        private fun handlePairSuccess(data: PairDeviceResponse) {
            _demoUiState.value = DemoUiState.Idle
            val store = data.store
            if (store != null) {
                deviceAuth.saveDeviceAuth(
                    data.token,
                    store.id,
                    store.name,
                    store.slug,
                    store.tenantId,
                    store.locale,
                )
                _uiState.value = UiState.Success(store.name)
            } else {
                // Without store data the token is still saved, with an empty id, slug and tenant,
                // a placeholder name and a null locale.
                deviceAuth.saveDeviceAuth(
                    data.token,
                    "",
                    app.getString(R.string.status_unknown_store),
                    "",
                    "",
                    null,
                )
                _uiState.value = UiState.Success(app.getString(R.string.status_device_paired))
            }
        }
    }
