package `is`.spatula.merchant.feature.orders

import `is`.spatula.merchant.core.network.models.OrderDto

/**
 * Keeps completed orders that are not test orders.
 */
internal object CompletedNonTestOrderFilter : (OrderDto) -> Boolean {
    /**
     * Exact, case-sensitive match on "completed". Test orders are dropped even when completed.
     */
    override fun invoke(it: OrderDto) = it.status == "completed" && !it.isTest
}
