package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.events.OrderEvents

import kotlinx.coroutines.flow.FlowCollector

/** Opens each accepted order in the detail pane, unless it is a marketplace order. */
internal class OrdersMasterDetailCollector(private val openOrderInPane: (String) -> Unit) :
    FlowCollector<OrderEvents.Event> {
    /**
     * Every other event type, and marketplace acceptances, are dropped. Only the order id reaches
     * the callback.
     */
    override suspend fun emit(value: OrderEvents.Event) {
        if (value is OrderEvents.Event.Accepted && !value.marketplace) openOrderInPane(value.orderId)
    }
}
