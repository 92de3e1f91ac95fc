/*
 * Mirrors connectivity into the UI state and records when the device went offline. On each
 * offline-to-online change it nudges polling, refetches orders and counts those that arrived
 * meanwhile.
 */
package `is`.spatula.merchant.feature.orders

import java.time.Instant
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ObserveNetworkConnectivityCollector(
    private val model: OrdersViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Read before the state update below, so each transition is judged against the previous
        // value.
        val wasOnline = model._uiState.value.isOnline
        // Only the online-to-offline edge stamps the time, so repeated false values keep the first
        // timestamp.
        if (!value && wasOnline) model.offlineSince = Instant.now()
        model._uiState.update { it.copy(isOnline = value) }
        // Back online: refresh and count orders that arrived in the meantime
        if (value && !wasOnline) {
            model.pollScheduler.nudge()
            model.fetchOrders(true)
            model.countArrivedWhileOffline()
        }
    }
}
