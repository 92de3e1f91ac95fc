package `is`.spatula.merchant.feature.orders

import androidx.lifecycle.viewModelScope
import `is`.spatula.merchant.core.events.OrderEvents
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Applies [OrderEvents] to the orders list of [viewModel]:
 *
 *  - [OrderEvents.Event.Accepted] — flips the matching pending order
 *    to `confirmed` and switches to the `ACTIVE` tab; marketplace
 *    accepts also re-fetch the marketplace orders.
 *  - [OrderEvents.Event.StatusChanged] — updates the matching row's
 *    `status` in place.
 *  - [OrderEvents.Event.NewOrderPush] / [OrderEvents.Event.ChatMessagePush]
 *    — no state change.
 *  - [OrderEvents.Event.CourierPush] — re-fetches the active orders.
 *
 * @param viewModel the orders ViewModel whose state the collector mutates.
 */
internal class OrdersEventCollector(
    private val viewModel: OrdersViewModel,
) : FlowCollector<OrderEvents.Event> {

    /**
     * Runs on whichever coroutine collects the event flow. Every branch is a state update or a
     * re-fetch, so unhandled event kinds change nothing.
     */
    override suspend fun emit(value: OrderEvents.Event) {
        when (value) {
            is OrderEvents.Event.Accepted -> {
                if (value.marketplace) {
                    // Launched rather than awaited, so emit returns without waiting for the
                    // marketplace fetch.
                    viewModel.viewModelScope.launch {
                        viewModel.fetchMarketplaceOrders()
                    }
                }
                // Also clears any pending accept-undo and switches to the ACTIVE tab, even when no
                // row matched.
                viewModel._uiState.update { state ->
                    state.copy(
                        orders = state.orders.map { order ->
                            // Move the accepted order out of the pending lane right away.
                            if (order.id == value.orderId && order.status == "pending") {
                                // Only pending rows flip, so a repeated Accepted event leaves an
                                // already-advanced order untouched.
                                order.copy(status = "confirmed")
                            } else {
                                order
                            }
                        },
                        activeTab = OrderTab.ACTIVE,
                        pendingUndoAcceptOrderId = null,
                    )
                }
            }
            is OrderEvents.Event.StatusChanged -> {
                // Update the matching row's `status` in place.
                viewModel._uiState.update { state ->
                    state.copy(
                        orders = state.orders.map { order ->
                            if (order.id == value.orderId && order.status != value.newStatus) {
                                // Rows already at newStatus are kept as the same instance. An
                                // unknown orderId changes nothing.
                                order.copy(status = value.newStatus)
                            } else {
                                order
                            }
                        },
                    )
                }
            }
            is OrderEvents.Event.NewOrderPush -> {
                Unit
            }
            is OrderEvents.Event.ChatMessagePush -> {
                Unit
            }
            is OrderEvents.Event.CourierPush -> {
                // reset is true only when rows are already loaded. An empty list fetches with
                // reset false.
                viewModel.fetchActiveOrders(silent = viewModel._uiState.value.orders.isNotEmpty())
            }
        }
    }
}
