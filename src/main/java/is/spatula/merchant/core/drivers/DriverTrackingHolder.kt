/*
 * Holds one app-wide driver tracking State as a StateFlow; update swaps in a whole new State, so
 * collectors see enabled and coordinates from one call together.
 */
package `is`.spatula.merchant.core.drivers

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory holder for the driver location tracking state.
 */
@Singleton
class DriverTrackingHolder @Inject constructor() {

    data class State(
        val enabled: Boolean = false,
        val storeLat: Double? = null,
        val storeLng: Double? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    fun update(enabled: Boolean, storeLat: Double?, storeLng: Double?) {
        /**
         * StateFlow skips a value equal to the current one, so repeating identical arguments
         * notifies no collector.
         */
        _state.value = State(
            enabled = enabled,
            storeLat = storeLat,
            storeLng = storeLng,
        )
    }
}
