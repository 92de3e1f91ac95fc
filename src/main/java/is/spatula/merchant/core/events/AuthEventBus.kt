package `is`.spatula.merchant.core.events

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * @Singleton channel that broadcasts authentication-session expiry events.
 */
@Singleton
class AuthEventBus @Inject constructor() {
    /**
     * There is no replay, so an expiry posted while nothing collects is lost. Beyond four pending
     * signals, tryEmit drops new ones.
     */
    private val _authExpired = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val authExpired: SharedFlow<Unit> = _authExpired.asSharedFlow()

    /** Signals that the authentication session has expired. */
    fun postAuthExpired() {
        _authExpired.tryEmit(Unit)
    }
}
