/*
 * Turns an `orders.status` string into a label resource plus background and foreground colours,
 * then draws that as a pill badge. `orderStatusStyle` is the one lookup table. `orderQueueStyle`
 * swaps in "late" before the lookup when a row is late, and `StatusBadge` resolves the style and
 * then its string. Any status not listed gets the unknown label with neutral inset colours.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.*

/** Maps an `orders.status` value to its display label + colours. */
internal fun orderStatusStyle(status: String): OrderStatusStyle = when (status) {
    "completed" -> OrderStatusStyle(R.string.status_completed, statusDoneBg, textSecondary)
    "preparing" -> OrderStatusStyle(R.string.status_preparing, warningTint, warningStrong)
    "confirmed" -> OrderStatusStyle(R.string.status_confirmed, warningTint, warningStrong)
    "refunded" -> OrderStatusStyle(R.string.status_refunded, statusCancelledBg, errorDark)
    "pending" -> OrderStatusStyle(R.string.status_pending, statusNewBg, statusNew)
    "scheduled" -> OrderStatusStyle(R.string.status_scheduled, statusScheduledBg, statusScheduled)
    "late" -> OrderStatusStyle(R.string.status_late, statusLateBg, statusLate)
    "ready" -> OrderStatusStyle(R.string.status_ready, successSubtle, successInk)
    "cancelled" -> OrderStatusStyle(R.string.status_cancelled, statusCancelledBg, errorDark)
    "delivering" -> OrderStatusStyle(R.string.status_delivering, successSubtle, successInk)
    else -> OrderStatusStyle(R.string.status_unknown, surfaceInset, textSecondary)
}

/** The display style for a queue row, folding [isLate] in as its own urgent state. */
internal fun orderQueueStyle(status: String, isLate: Boolean): OrderStatusStyle =
    orderStatusStyle(if (isLate) "late" else status)

/** Shows an `orders.status` value as a small pill badge. */
@Composable
internal fun StatusBadge(status: String, modifier: Modifier = Modifier) {
    // Matching is exact and case-sensitive, so "Completed" gets the unknown style; a late look
    // appears here only if the status is literally "late".
    val style = orderStatusStyle(status)
    // `stringResource` needs a composition, which is why the lookup keeps only the resource id.
    val label = stringResource(style.labelRes)
    // Clip comes before background so the fill takes the pill shape, and padding comes after it so
    // the coloured area includes the padding.
    Text(
        text = label,
        modifier = modifier
            .clip(Radius.pillShape)
            .background(style.bg)
            .padding(horizontal = Spacing.sm, vertical = Spacing.xs),
        color = style.fg,
        fontSize = FontSize.tag,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 14.sp,
    )
}
