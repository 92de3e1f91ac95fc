/*
 * Captures one set of OrderCard arguments in a composable function object and replays them on
 * every call. The twelve constructor values are fixed when the object is built, so each invocation
 * draws the same card state, and changed inputs need a new instance.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import `is`.spatula.merchant.core.network.models.OrderDto

/** Calls [OrderCard] again with the same arguments. */
private class OrderCardRecompose(
    private val dto: OrderDto,
    private val onClick: () -> Unit,
    private val onStatusChange: (orderId: String, newStatus: String) -> Unit,
    private val modifier: Modifier,
    private val expanded: Boolean,
    private val onAction: () -> Unit,
    private val highlighted: Boolean,
    private val dimmed: Boolean,
    private val selected: Boolean,
    private val onPrimary: () -> Unit,
    private val showTimer: Boolean,
    private val isUpdating: Boolean,
) : @Composable (() -> Unit) {
    /**
     * The annotation must match the composable function type the class implements, and it lets the
     * body call OrderCard.
     */
    @Composable
    override fun invoke() {
        // Passing by name ties each stored value to its parameter regardless of OrderCard's
        // declared order.
        OrderCard(
            dto = dto,
            onClick = onClick,
            onStatusChange = onStatusChange,
            modifier = modifier,
            expanded = expanded,
            onAction = onAction,
            highlighted = highlighted,
            dimmed = dimmed,
            selected = selected,
            onPrimary = onPrimary,
            showTimer = showTimer,
            isUpdating = isUpdating
        )
    }
}
