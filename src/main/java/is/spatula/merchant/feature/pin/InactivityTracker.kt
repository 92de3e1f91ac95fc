package `is`.spatula.merchant.feature.pin

import android.os.Handler
import android.os.Looper
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * One shared instance, so every screen collecting isTimedOut observes the same flag, which starts
 * false.
 *
 * While a staff session runs (from [start] until [stop] or [acknowledgeTimeout]), every touch
 * ([onUserInteraction]) restarts an idle timer; [IDLE_TIMEOUT_MS] without one sets isTimedOut, and
 * the app then locks back to the PIN screen.
 */
@Singleton
class InactivityTracker @Inject constructor() {
    private val _isTimedOut = MutableStateFlow(false)
    val isTimedOut: StateFlow<Boolean> = _isTimedOut.asStateFlow()

    private val handler = Handler(Looper.getMainLooper())
    private val timeout = Runnable { _isTimedOut.value = true }

    @Volatile
    private var running = false

	fun start() {
        running = true
        _isTimedOut.value = false
        restartTimer()
    }

	fun stop() {
        running = false
        handler.removeCallbacks(timeout)
    }

	fun onUserInteraction() {
        // A touch after the timeout has fired doesn't undo it: the session is already over.
        if (running && !_isTimedOut.value) restartTimer()
    }

	fun acknowledgeTimeout() {
        stop()
        _isTimedOut.value = false
    }

    private fun restartTimer() {
        handler.removeCallbacks(timeout)
        handler.postDelayed(timeout, IDLE_TIMEOUT_MS)
    }

    companion object {
        /** Idle time after which a staff session locks. */
        const val IDLE_TIMEOUT_MS = 15 * 60 * 1000L
    }
}
