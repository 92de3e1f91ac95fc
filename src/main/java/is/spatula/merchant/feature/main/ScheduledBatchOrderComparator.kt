/*
 * Sorts orders by their scheduledFor text, putting orders with no value ahead of any non-empty
 * value.
 */
package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.OrderDto

private class ScheduledBatchOrderComparator : Comparator<OrderDto> {
    override fun compare(a: OrderDto, b: OrderDto): Int =
        (a.scheduledFor ?: "").compareTo(b.scheduledFor ?: "")
}
