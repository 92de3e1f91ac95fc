/*
 * Adds one lazy-list row per batch of scheduled orders and lays each batch's cards side by side at
 * equal width. Accept and reject taps go through action objects that call silence first. Reject
 * only stores the order in rejectTarget for the caller to act on.
 */
package `is`.spatula.merchant.feature.takeover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import `is`.spatula.merchant.core.locale.StoreLocale
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.ui.theme.Spacing

internal fun LazyListScope.scheduledBatchContent(
    items: List<List<OrderDto>>,
    columns: Int,
    storeLocale: StoreLocale,
    onLoadOrder: (String, OrderTab) -> Unit,
    silence: () -> Unit,
    onAcceptOrder: (String) -> Unit,
    rejectTarget: MutableState<OrderDto?>,
) {
    // No key is supplied, so each row is identified by its position in the outer list.
    items(items) { batch ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            verticalAlignment = Alignment.Top,
        ) {
            // Each card gets weight 1, so with columns 3 and a full batch of 3, each card takes a
            // third of the width left after the gaps.
            batch.forEach { order ->
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    ScheduledOrderCard(
                        order = order,
                        storeLocale = storeLocale,
                        onClick = onLoadOrder,
                        onAccept = remember(silence, onAcceptOrder, order) {
                            SilenceAndAcceptAction(silence, onAcceptOrder, order)
                        },
                        onReject = remember(silence, rejectTarget, order) {
                            SilenceAndRejectAction(silence, order, rejectTarget)
                        },
                    )
                }
            }
            // Pad a short last row so its cards keep the same width as full rows
            repeat(columns - batch.size) {
                // With columns 3 and a batch of 1, this adds two spacers, so the card stays one
                // third wide. A batch larger than columns adds none, because repeat with a
                // negative count does nothing.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
