/*
 * Broadcasts order events to all current collectors of events: each post method wraps its
 * arguments in one Event subtype and emits it with tryEmit, which never suspends the caller. An
 * event posted while nothing collects is not stored for later subscribers.
 */
package `is`.spatula.merchant.core.events

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * App-wide event bus for order-related events.
 *
 * tryEmit with the default overflow strategy means a new event is dropped
 * when the buffer (4) is full and collectors have not caught up.
 */
@Singleton
class OrderEvents @Inject constructor() {
    sealed interface Event {
        /**
         * marketplace defaults to false, so callers that omit it post a plain acceptance.
         */
        data class Accepted(val orderId: String, val marketplace: Boolean = false) : Event
        data class StatusChanged(val orderId: String, val newStatus: String) : Event
        /**
         * The push events carry a nullable orderId, so collectors must handle a push that names no
         * order.
         */
        data class NewOrderPush(val orderId: String?) : Event
        data class ChatMessagePush(val orderId: String?) : Event
        data class CourierPush(val orderId: String?) : Event
    }

    private val _events = MutableSharedFlow<Event>(
        replay = 0,
        extraBufferCapacity = 4,
    )

    val events: SharedFlow<Event> = _events.asSharedFlow()

    fun postAccepted(orderId: String, marketplace: Boolean = false) {
        _events.tryEmit(Event.Accepted(orderId, marketplace))
    }

    fun postStatusChanged(orderId: String, newStatus: String) {
        _events.tryEmit(Event.StatusChanged(orderId, newStatus))
    }

    fun postNewOrderPush(orderId: String?) {
        _events.tryEmit(Event.NewOrderPush(orderId))
    }

    fun postChatMessagePush(orderId: String?) {
        _events.tryEmit(Event.ChatMessagePush(orderId))
    }

    fun postCourierPush(orderId: String?) {
        _events.tryEmit(Event.CourierPush(orderId))
    }
}
