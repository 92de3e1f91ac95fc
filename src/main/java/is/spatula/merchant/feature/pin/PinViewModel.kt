/*
 * Runs a four-digit staff PIN keypad: digits collect in pin, and the fourth one starts a server
 * check whose outcome is published through uiState. On success the staff session is stored and the
 * shared inactivity timer starts. A no-connection error only clears the entry, while any other
 * failure counts toward an escalating lockout. Digit input is ignored while Loading or LockedOut.
 */
package `is`.spatula.merchant.feature.pin

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.auth.DeviceAuthRepository
import `is`.spatula.merchant.core.auth.StaffPinRepository
import `is`.spatula.merchant.core.network.ApiService
import `is`.spatula.merchant.core.network.isNoConnection
import `is`.spatula.merchant.core.network.safeApiCallSimple
import `is`.spatula.merchant.core.network.models.VerifyPinRequest
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class PinViewModel @Inject constructor(
    private val app: Application,
    private val api: ApiService,
    private val deviceAuth: DeviceAuthRepository,
    private val staffPin: StaffPinRepository,
    private val inactivityTracker: InactivityTracker,
) : ViewModel() {

	/**
	 * Error is the only state that clearPin turns back to Idle; LockedOut carries the seconds left
	 * and is re-emitted once per second.
	 */
	sealed class UiState {
        data object Idle : UiState()
        data object Loading : UiState()
        data class Success(val staffName: String) : UiState()
        data class LockedOut(val remainingSeconds: Int) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _uiState = MutableStateFlow<UiState>(UiState.Idle)
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    private val _pin = MutableStateFlow("")
    val pin: StateFlow<String> = _pin.asStateFlow()

    /**
     * Counts consecutive failures and is reset only by a success, not when a lockout ends. So
     * after three failures and a 30-second lockout, a fourth failure just shows an error and a
     * fifth locks for 120 seconds.
     */
    private var failedAttempts = 0
    private var lockoutJob: Job? = null

	val storeName: String
        get() = deviceAuth.storeName ?: app.getString(R.string.settings_store_fallback)

	fun appendDigit(digit: String) {
        if (_uiState.value is UiState.LockedOut || _uiState.value is UiState.Loading) return
        // Caps the entry at four digits, and reaching exactly four triggers verification.
        if (_pin.value.length >= 4) return
        _pin.value = _pin.value + digit
        if (_pin.value.length == 4) verifyPin(_pin.value)
    }

	fun removeLastDigit() {
        if (_uiState.value is UiState.LockedOut || _uiState.value is UiState.Loading) return
        if (_pin.value.isNotEmpty()) _pin.value = _pin.value.dropLast(1)
    }

	fun clearPin() {
        _pin.value = ""
        if (_uiState.value is UiState.Error) _uiState.value = UiState.Idle
    }

	private fun verifyPin(pin: String) {
        viewModelScope.launch {
            _uiState.value = UiState.Loading
            val result = safeApiCallSimple { api.verifyPin(VerifyPinRequest(pin)) }
            if (result.success && result.data != null) {
                failedAttempts = 0
                val r = result.data
                staffPin.setSession(r.staffId, r.name, r.role)
                // Clears any earlier timeout flag and arms the 15-minute idle timer for this
                // session.
                inactivityTracker.start()
                _uiState.value = UiState.Success(r.name)
            } else if (result.error.isNoConnection()) {
                _pin.value = ""
                _uiState.value = UiState.Error(app.getString(R.string.pin_no_connection))
            } else {
                handleFailedAttempt(result.error?.displayMessage ?: app.getString(R.string.error_incorrect_pin))
            }
        }
    }

	private fun handleFailedAttempt(errorMessage: String) {
        failedAttempts++
        _pin.value = ""
        // Lockout grows with the number of consecutive failures
        val lockoutSeconds = when {
            failedAttempts >= 8 -> 600
            failedAttempts >= 5 -> 120
            failedAttempts >= 3 -> 30
            else -> 0
        }
        if (lockoutSeconds > 0) startLockout(lockoutSeconds)
        else _uiState.value = UiState.Error(errorMessage)
    }

	private fun startLockout(durationSeconds: Int) {
        // Cancels any countdown still running so two loops never both write uiState.
        lockoutJob?.cancel()
        lockoutJob = viewModelScope.launch {
            var remaining = durationSeconds
            // For 30 seconds this emits LockedOut(30) down to LockedOut(1), one second apart, and
            // then Idle.
            while (remaining > 0) {
                _uiState.value = UiState.LockedOut(remaining)
                delay(1000)
                remaining--
            }
            _uiState.value = UiState.Idle
        }
    }

	override fun onCleared() {
        super.onCleared()
        lockoutJob?.cancel()
    }
}
