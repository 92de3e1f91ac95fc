/*
 * A function object for an accept tap that runs silence first and then passes the order's id to
 * the accept callback.
 */
package `is`.spatula.merchant.feature.takeover

import `is`.spatula.merchant.core.network.models.OrderDto

internal class SilenceAndAcceptAction(
    private val silence: () -> Unit,
    private val onAcceptOrder: (String) -> Unit,
    private val order: OrderDto,
) : () -> Unit {
    override fun invoke() {
        silence()
        onAcceptOrder(order.id)
    }
}
