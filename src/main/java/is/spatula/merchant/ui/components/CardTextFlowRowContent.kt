package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import `is`.spatula.merchant.core.network.models.OrderDto

/** Metadata row: tags and [OrderNumber], wrapping only when narrow. */
private class CardTextFlowRowContent(
    private val channel: SourceChannel,
    private val order: OrderDto,
    private val outForDelivery: Boolean,
) : @Composable (FlowRowScope.() -> Unit) {
    @Composable
    override fun invoke(flowRowScope: FlowRowScope) {
        // Direct orders carry no source tag.
        if (channel != SourceChannel.DIRECT) SourceTag(channel)
        if (order.isTest()) TestBadge()
        // Service word is hidden once the order is out for delivery.
        if (!outForDelivery) ServiceWord(order.orderType)
        // The order number is always shown, last in the row.
        OrderNumber(order)
    }
}
