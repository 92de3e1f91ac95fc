/*
 * Groups orders by canonicalServiceKey of their orderType, so types mapping to one key share a
 * group; the source is re-iterated on every pass.
 */
package `is`.spatula.merchant.feature.orders

import `is`.spatula.merchant.core.network.models.OrderDto

private class ServiceCountsGrouping(
    private val source: Iterable<OrderDto>,
) : Grouping<OrderDto, String> {
    override fun sourceIterator(): Iterator<OrderDto> = source.iterator()
    override fun keyOf(element: OrderDto): String = canonicalServiceKey(element.orderType)
}
