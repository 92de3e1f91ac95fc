package `is`.spatula.merchant.feature.orders

import `is`.spatula.merchant.core.network.models.OrderDto
import kotlin.comparisons.compareValues

internal class SectionedOrdersCreatedAtComparator : Comparator<OrderDto> {
    /**
     * compareValues puts a null createdAt first, ahead of dated orders.
     */
    override fun compare(a: OrderDto, b: OrderDto): Int = compareValues(a.createdAt, b.createdAt)
}
