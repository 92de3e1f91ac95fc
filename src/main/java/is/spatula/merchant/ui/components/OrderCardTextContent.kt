package `is`.spatula.merchant.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import `is`.spatula.merchant.core.network.models.OrderDto
import java.time.Instant

/**
 * Captures the card's text inputs; invoke draws CardText with the receiver modifier.
 */
private class OrderCardTextContent(
    private val order: OrderDto,
    private val channel: SourceChannel,
    private val scheduled: Boolean,
    private val scheduledInstant: Instant?,
    private val dead: Boolean,
    private val notPaid: Boolean,
    private val driver: String,
    private val kitchenMode: Boolean,
) : @Composable (Modifier.() -> Unit) {
    @Composable
    override fun invoke(textModifier: Modifier) {
        // The scheduled time is passed only when scheduled is set, even if an instant exists.
        CardText(
            modifier = textModifier,
            order = order,
            channel = channel,
            scheduledFor = if (scheduled) scheduledInstant else null,
            dead = dead,
            notPaid = notPaid,
            driver = driver,
            kitchenMode = kitchenMode,
        )
    }
}
