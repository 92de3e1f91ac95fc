/*
 * Draws a compact progress strip for one order. The status string is mapped to a stage index, and
 * that index drives four dots joined by three connectors, followed by a text label. A cancelled
 * order skips the strip and shows one red dot with its label. For the preparing stage, the label
 * also gives the minutes left, or overdue, until the estimated ready time.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.ui.theme.border
import `is`.spatula.merchant.ui.theme.error
import `is`.spatula.merchant.ui.theme.success
import `is`.spatula.merchant.ui.theme.textTertiary
import `is`.spatula.merchant.ui.theme.warning
import java.time.Duration
import java.time.Instant

/**
 * Stage indicator for an order in the merchant flow:
 *
 *   awaiting_accept ← · → preparing ← · → ready ← · → delivering ← · → completed
 *
 * Cancelled orders show a single red dot with a label instead.
 */
@Composable
fun OrderStatusTimeline(
    order: OrderDto,
    modifier: Modifier = Modifier,
) {
    // Cancelled is checked first and gets index -1, so it never reaches the stage mapping below.
    val isCancelled = order.status == "cancelled"
    // Index per stage: pending 0, confirmed or preparing 1, ready 2, delivering 3, completed 4.
    // Any other status string falls back to 0 and so reads as awaiting acceptance.
    val current = when {
        isCancelled -> -1
        else -> when (order.status) {
            "pending" -> 0
            "confirmed", "preparing" -> 1
            "ready" -> 2
            "delivering" -> 3
            "completed" -> 4
            else -> 0
        }
    }

    if (isCancelled) {
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(error),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.timeline_cancelled),
                color = error,
                fontSize = 10.sp,
            )
        }
        // Returning early stops the stage row below from also being drawn for a cancelled order.
        return
    }

    // A dot is done when the index is past it and active when the index equals it. For example,
    // index 2 gives two done dots, an enlarged third dot and a plain fourth, with the first two
    // connectors lit.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = modifier) {
        Stage(cancelled = false, done = current > 0, active = current == 0)
        Connector(active = current > 0)
        Stage(cancelled = false, done = current > 1, active = current == 1)
        Connector(active = current > 1)
        Stage(cancelled = false, done = current > 2, active = current == 2)
        Connector(active = current > 2)
        // The last dot has no index of its own to equal. Delivering (3) makes it active, and
        // completed (4) marks it done, so a completed order shows all four dots done.
        Stage(cancelled = false, done = current >= 4, active = current == 3)
        Spacer(Modifier.width(8.dp))
        val label = labelFor(order, current)
        Text(
            text = label,
            color = textTertiary,
            fontSize = 10.sp,
        )
    }
}

@Composable
private fun Stage(cancelled: Boolean, done: Boolean, active: Boolean) {
    val color = when {
        done -> success
        active -> warning
        else -> border
    }
    Box(
        Modifier
            .size(if (active) 8.dp else 6.dp)
            .clip(CircleShape)
            .background(color),
    )
}

@Composable
private fun Connector(active: Boolean) {
    Box(
        Modifier
            .width(20.dp)
            .height(2.dp)
            .clip(RoundedCornerShape(1.dp))
            .background(
                if (active) success
                else border,
            ),
    )
}

@Composable
private fun labelFor(order: OrderDto, current: Int): String {
    return when (current) {
        0 -> stringResource(R.string.timeline_awaiting_accept)
        1 -> {
            // The clock is read during composition, so the minutes shown change only when this
            // composable recomposes.
            val mins = minutesUntilReady(order.estimatedReadyAt)
            when {
                mins == null -> stringResource(R.string.timeline_preparing)
                // Zero minutes falls to the overdue branch, which is given the negated value so it
                // prints a non-negative count.
                mins > 0 -> stringResource(R.string.timeline_preparing_ready_in, mins)
                else -> stringResource(R.string.timeline_preparing_overdue, -mins)
            }
        }
        2 -> stringResource(R.string.timeline_ready)
        3 -> stringResource(R.string.timeline_delivering)
        4 -> stringResource(R.string.timeline_completed)
        else -> ""
    }
}

private fun minutesUntilReady(iso: String?): Int? {
    if (iso == null) return null
    return runCatching {
        // toMinutes truncates toward zero, so 90 s ahead gives 1, 30 s ahead gives 0, and 90 s
        // past gives -1 (overdue 1). A string that Instant.parse rejects throws, runCatching turns
        // that into null, and the label falls back to plain preparing.
        Duration.between(Instant.now(), Instant.parse(iso)).toMinutes().toInt()
    }.getOrNull()
}
