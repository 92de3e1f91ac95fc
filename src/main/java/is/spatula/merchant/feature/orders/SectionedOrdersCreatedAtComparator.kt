/*
 * Orders OrderDto values oldest first by createdAt; under compareValues, a null sorts before any
 * value.
 */
package `is`.spatula.merchant.feature.orders

import `is`.spatula.merchant.core.network.models.OrderDto

internal class SectionedOrdersCreatedAtComparator : Comparator<OrderDto> {
    override fun compare(a: OrderDto, b: OrderDto): Int = compareValues(a.createdAt, b.createdAt)
}
