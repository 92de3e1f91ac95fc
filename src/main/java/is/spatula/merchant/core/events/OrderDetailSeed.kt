package `is`.spatula.merchant.core.events

import `is`.spatula.merchant.core.network.models.OrderDto
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Holds a full [OrderDto] keyed by order id until it is taken once;
 * [take] removes the seed, so later reads find nothing.
 */
@Singleton
class OrderDetailSeed @Inject constructor() {
    private val seeds = ConcurrentHashMap<String, OrderDto>()

    fun put(order: OrderDto) {
        // Orders with a blank id are never stored. A second put for the same id replaces the
        // first.
        if (order.id.isNotBlank()) {
            seeds[order.id] = order
        }
    }

    /**
     * If two callers take the same id at once, only one receives the order.
     */
    fun take(orderId: String): OrderDto? = seeds.remove(orderId)
}
