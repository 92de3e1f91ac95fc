package `is`.spatula.merchant.feature.orders

import `is`.spatula.merchant.core.network.models.OrderDto

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Extracts a prep-time sample from an order: the minutes between
 * `createdAt` and `updatedAt`, or `null` if either timestamp doesn't
 * parse or the order wasn't created on [today] in [zone].
 */
internal class PrepMinutesSample(
    private val viewModel: OrdersViewModel,
    private val zone: ZoneId,
    private val today: LocalDate,
) : (OrderDto) -> Long? {
    override fun invoke(order: OrderDto): Long? {
        // Parse both timestamps so we can compute the gap. Either
        // one unparseable → no sample.
        val created = runCatching { Instant.parse(order.createdAt) }
            .getOrNull() ?: return null
        // Only orders created today contribute.
        val orderDate = created.atZone(zone).toLocalDate()
        // Checked before parsing updatedAt, so orders from other days skip the second parse.
        if (orderDate != today) return null
        val updated = runCatching { Instant.parse(order.updatedAt) }
            .getOrNull() ?: return null
        // toMinutes truncates: 10:00:00 to 10:07:59 yields 7. updatedAt earlier than createdAt
        // yields a negative value.
        return Duration.between(created, updated).toMinutes()
    }
}
