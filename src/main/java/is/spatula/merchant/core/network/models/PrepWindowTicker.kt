package `is`.spatula.merchant.core.network.models

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits one tick immediately and then one every 15s.
 */
internal suspend fun FlowCollector<Unit>.restaurantPrepWindowTicker() {
    // Runs until the collecting coroutine is cancelled, which delay observes.
    while (true) {
        emit(Unit)
        delay(15_000L)
    }
}
