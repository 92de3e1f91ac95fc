package `is`.spatula.merchant.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import `is`.spatula.merchant.core.network.models.OrderDto

/** CTA, resolved from what fits the measured width. */
private class OrderCardCtaContent(
    private val action: StatusAction?,
    private val metrics: CardMetrics,
    private val isUpdating: Boolean,
    private val onStatusChange: (orderId: String, newStatus: String) -> Unit,
    private val order: OrderDto,
) : @Composable (Modifier.(maxWidth: Dp) -> Unit) {
    @Composable
    override fun invoke(ctaModifier: Modifier, maxWidth: Dp) {
        // A null action draws no CTA at all.
        action?.let { a ->
            val labelRes = if (metrics.fits(a.labelRes, maxWidth)) a.labelRes
                else a.shortLabelRes
            val label = stringResource(labelRes)
            // The short label is used when the full one doesn't fit; compact is true only when
            // neither fits.
            Cta(
                action = a,
                label = label,
                compact = !metrics.fits(labelRes, maxWidth),
                tight = metrics.tight,
                isUpdating = isUpdating,
                onClick = remember(onStatusChange, order, a) {
                    { onStatusChange(order.id, a.nextStatus) }
                },
                modifier = ctaModifier,
            )
        }
    }
}
