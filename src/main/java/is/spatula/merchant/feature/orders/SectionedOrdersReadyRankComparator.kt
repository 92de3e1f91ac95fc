/*
 * Sorts orders ascending by the view model's readyRank, so lower ranks come first; equal ranks
 * compare as zero.
 */
package `is`.spatula.merchant.feature.orders

import `is`.spatula.merchant.core.network.models.OrderDto

internal class SectionedOrdersReadyRankComparator(
    private val model: OrdersViewModel,
) : Comparator<OrderDto> {
    override fun compare(a: OrderDto, b: OrderDto): Int = compareValues(model.readyRank(a), model.readyRank(b))
}
