package `is`.spatula.merchant.feature.orders

import `is`.spatula.merchant.core.network.models.OrderDto

/**
 * Sorts orders newest first by `createdAt`.
 *
 * Returns the comparison sign.
 */
class CreatedAtDescending : Comparator<OrderDto> {
    /**
     * Arguments are swapped to reverse the order. The comparison uses raw strings, not parsed
     * instants.
     */
    override fun compare(a: OrderDto, b: OrderDto): Int = compareValues(b.createdAt, a.createdAt)
}
