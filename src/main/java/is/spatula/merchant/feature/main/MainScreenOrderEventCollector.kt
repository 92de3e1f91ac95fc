package `is`.spatula.merchant.feature.main

import androidx.compose.runtime.MutableState

import `is`.spatula.merchant.core.events.OrderEvents

import kotlinx.coroutines.flow.FlowCollector

/**
 * Order-event flow collector for [MainScreen].
 *
 * [OrderEvents.Event.Accepted] jumps to the Orders tab; all other events
 * are ignored here.
 */
internal class MainScreenOrderEventCollector(
    private val activeTab: MutableState<BottomTab>,
) : FlowCollector<OrderEvents.Event> {
    override suspend fun emit(value: OrderEvents.Event) {
        // Every other event has an empty branch and leaves the active tab unchanged.
        when (value) {
            is OrderEvents.Event.Accepted -> {
                activeTab.value = BottomTab.ORDERS
            }
            is OrderEvents.Event.NewOrderPush -> {}
            is OrderEvents.Event.ChatMessagePush -> {}
            is OrderEvents.Event.StatusChanged -> {}
            is OrderEvents.Event.CourierPush -> {}
        }
    }
}
