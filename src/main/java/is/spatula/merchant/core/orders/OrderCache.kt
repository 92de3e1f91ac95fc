package `is`.spatula.merchant.core.orders

import `is`.spatula.merchant.core.events.OrderEvents
import `is`.spatula.merchant.core.network.models.OrderDto
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * In-memory cache of the store's orders: [rows] from the active-orders poll
 * and [full] records put via [putFull]. Process-scoped.
 *
 * [onActivePoll] rebuilds [rows] wholesale — never merges — so an order that
 * drops off the active list stops appearing here the same cycle, and [full]
 * drops anything that is no longer active or whose status the poll has moved
 * past. [OrderEvents.Event.StatusChanged] and `Accepted` also drop cached full
 * records directly, without waiting for the next poll.
 */
@Singleton
class OrderCache @Inject constructor(orderEvents: OrderEvents) {

    private val lock = Any()
    private val rows = HashMap<String, OrderDto>()
    private val full = HashMap<String, Full>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private class Full(val order: OrderDto, val putAtMs: Long)

    init {
        scope.launch {
            orderEvents.events.collect { event ->
                when (event) {
                    is OrderEvents.Event.StatusChanged ->
                        invalidateUnlessStatus(event.orderId, event.newStatus)
                    is OrderEvents.Event.Accepted -> invalidate(event.orderId)
                    else -> Unit
                }
            }
        }
    }

    /**
     * Rebuilds rows from scratch, skipping blank ids; a repeated id keeps the last entry. Full
     * records survive only if their order is still active with the same status.
     */
    fun onActivePoll(active: List<OrderDto>) {
        synchronized(lock) {
            rows.clear()
            for (dto in active) if (dto.id.isNotBlank()) rows[dto.id] = dto
            val iter = full.entries.iterator()
            while (iter.hasNext()) {
                val (id, cached) = iter.next()
                val activeNow = rows[id]
                // A full record put for an order not in the active list is dropped here on the
                // next poll.
                if (activeNow == null || activeNow.status != cached.order.status) iter.remove()
            }
        }
    }

    fun row(orderId: String): OrderDto? = synchronized(lock) { rows[orderId] }

    fun full(orderId: String): OrderDto? = synchronized(lock) {
        val hit = full[orderId] ?: return null
        // Records older than FULL_TTL_MS are evicted lazily, on read, rather than by a timer.
        if (System.currentTimeMillis() - hit.putAtMs > FULL_TTL_MS) {
            full.remove(orderId)
            return null
        }
        val row = rows[orderId]
        // With no current row, only the TTL limits the hit; with a row, a status mismatch means
        // the record is stale.
        if (row != null && row.status != hit.order.status) {
            full.remove(orderId)
            return null
        }
        hit.order
    }

    fun putFull(order: OrderDto) {
        // Blank ids are ignored, matching onActivePoll, which never stores them.
        if (order.id.isBlank()) return
        synchronized(lock) { full[order.id] = Full(order, System.currentTimeMillis()) }
    }

    fun invalidate(orderId: String) {
        synchronized(lock) { full.remove(orderId) }
    }

    /**
     * Narrower than [invalidate]: drops the cached full record only when its
     * status differs from [status].
     */
    internal fun invalidateUnlessStatus(orderId: String, status: String) {
        synchronized(lock) {
            val cached = full[orderId] ?: return
            if (cached.order.status != status) full.remove(orderId)
        }
    }

    private companion object {
        /**
         * 5 × 60,000 = 300,000 ms, five minutes.
         */
        const val FULL_TTL_MS = 5 * 60_000L
    }
}
