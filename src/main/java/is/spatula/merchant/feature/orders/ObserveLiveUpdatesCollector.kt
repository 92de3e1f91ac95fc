/*
 * Refreshes orders in response to device signals, reloading active orders and then marketplace
 * orders through the view model.
 */
package `is`.spatula.merchant.feature.orders

import `is`.spatula.merchant.core.network.DeviceSignal
import `is`.spatula.merchant.core.network.SignalKind
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveLiveUpdatesCollector(
    private val model: OrdersViewModel,
) : FlowCollector<DeviceSignal> {
    override suspend fun emit(value: DeviceSignal) {
        // Only order-related (or unclassified) signals trigger a refresh
        if (value.kind == SignalKind.ORDERS || value.kind == SignalKind.UNKNOWN) {
            // Silent is true whenever orders are already listed, so only an empty list is fetched
            // with silent false.
            val silent = model._uiState.value.orders.isNotEmpty()
            model.fetchActiveOrders(silent)
            model.fetchMarketplaceOrders()
        }
    }
}
