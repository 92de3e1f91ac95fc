package `is`.spatula.merchant.core.shipday

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The store's Shipday link as the server last reported it in the `X-Shipday-Connected` and
 * `X-Shipday-Dispatch-Mode` headers of an orders response (see ShipdayHeaderInterceptor).
 */
@Singleton
class ShipdayStoreStateHolder @Inject constructor() {

    /** [connected] is null until a response carried the header. */
    data class State(
        val connected: Boolean? = null,
        val dispatchMode: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    fun update(connected: String?, dispatchMode: String?) {
        _state.value = State(
            connected = connected?.trim()?.lowercase()?.let { it == "true" || it == "1" },
            dispatchMode = dispatchMode?.takeIf { it.isNotBlank() },
        )
    }
}
