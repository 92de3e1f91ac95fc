package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.events.OrderEvents
import kotlinx.coroutines.flow.FlowCollector

/** OrderEvents collector: on a push, nudges the poll scheduler and refreshes orders or chats. */
internal class NewOrderPushCollector(private val model: MainViewModel) : FlowCollector<OrderEvents.Event> {
    override suspend fun emit(event: OrderEvents.Event) {
        // Only the two push events act; any other event is ignored.
        when (event) {
            is OrderEvents.Event.NewOrderPush -> {
                // Record the pushed order id; skipped when orderId is null.
                event.orderId?.let { model.pushedNewOrderIds.add(it) }
                // Each push nudges the poll scheduler before the refresh it triggers.
                model.pollScheduler.nudge()
                // The pushed id is recorded before this fetch, so it is present when pending
                // orders load.
                model.fetchPendingOrders()
            }
            is OrderEvents.Event.ChatMessagePush -> {
                model.pollScheduler.nudge()
                model.fetchUnreadChats()
            }
            else -> {}
        }
    }
}
