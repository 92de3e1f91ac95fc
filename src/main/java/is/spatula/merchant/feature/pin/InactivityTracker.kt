package `is`.spatula.merchant.feature.pin

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * One shared instance, so every screen collecting isTimedOut observes the same flag, which starts
 * false.
 */
@Singleton
class InactivityTracker @Inject constructor() {
    private val _isTimedOut = MutableStateFlow(false)
    val isTimedOut: StateFlow<Boolean> = _isTimedOut.asStateFlow()

	fun start() {
        return
    }

	fun stop() {
        return
    }

	fun onUserInteraction() {
        return
    }

	fun acknowledgeTimeout() {
        return
    }
}
