package `is`.spatula.merchant.feature.orders

import `is`.spatula.merchant.core.network.models.OrderDto

/**
 * Sorts orders by `scheduledFor`, earliest first.
 *
 * Returns the comparison sign.
 */
class ScheduledForAscending : Comparator<OrderDto> {
    override fun compare(a: OrderDto, b: OrderDto): Int {
        // `scheduledFor` is optional on the wire. Compare nulls as empty,
        // so unscheduled rows sort first.
        val left = a.scheduledFor ?: ""
        val right = b.scheduledFor ?: ""
        // The comparison is lexicographic on raw strings. It matches chronological order only when
        // all values share one format and offset.
        return compareValues(left, right)
    }
}
