package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.locale.LocalStoreLocale
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Sizes
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.statusNew
import `is`.spatula.merchant.ui.theme.statusNewBg
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import java.time.Duration
import java.time.Instant

/**
 * Draws the dispatch strip with a label, a mm:ss countdown, the scheduled time and a progress bar.
 * A null startAt leaves the bar empty until scheduledAt is reached.
 */
@Composable
private fun CourierDispatchBand(
    scheduledAt: Instant,
    now: Instant,
    startAt: Instant?,
) {
    val locale = LocalStoreLocale.current
    // The band fills as scheduledAt approaches, measured over the span since startAt;
    // once due, the countdown is hidden and the band reads full.
    val remainingSec = Duration.between(now, scheduledAt).seconds.coerceAtLeast(0)
    // Null when startAt is missing or not before scheduledAt, so the division below never sees a
    // zero or negative span.
    val bufferSec = startAt?.let { Duration.between(it, scheduledAt).seconds }
        ?.takeIf { it > 0 }
    val fillFraction = when {
        // For example, a 600 s span with 150 s left gives 1 - 150/600 = 0.75. If now is still
        // before startAt, the raw value is negative and is clamped to 0.
        bufferSec != null -> (1f - remainingSec.toFloat() / bufferSec).coerceIn(0f, 1f)
        else -> 0f
    }
    // Also true once scheduledAt has passed, because remainingSec is floored at 0 above.
    val dispatching = remainingSec == 0L
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(statusNewBg)
            .padding(start = Sizes.orderCardSpine + Spacing.cardPaddingHorizontal, end = Spacing.cardPaddingHorizontal, top = 6.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            Icon(
                Icons.Default.LocalShipping,
                contentDescription = null,
                tint = statusNew,
                modifier = Modifier.size(15.dp),
            )
            // The weight lets the label absorb the spare width, so the countdown and the time keep
            // their natural size.
            Text(
                text = stringResource(
                    // Once due, the label swaps to a status word.
                    if (dispatching) R.string.shipday_status_dispatching
                    else R.string.courier_dispatching_in,
                ),
                color = statusNew,
                fontSize = FontSize.caption,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = 16.sp,
                modifier = Modifier.weight(1f),
                onTextLayout = overflowProbe("dispatch label"),
            )
            if (!dispatching) {
                // Minutes are not wrapped into hours, so 3725 s shows as "62:05" and 125 s as
                // "2:05".
                Text(
                    text = "%d:%02d".format(remainingSec / 60, remainingSec % 60),
                    color = textPrimary,
                    fontSize = FontSize.label,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-0.2).sp,
                    style = tabularNums,
                    // maxLines=1: never wrap the countdown vertically.
                    maxLines = 1,
                    softWrap = false,
                    lineHeight = 18.sp,
                    onTextLayout = overflowProbe("dispatch countdown"),
                )
            }
            Text(
                text = locale.formatTime(scheduledAt),
                color = textSecondary,
                fontSize = FontSize.tag,
                fontWeight = FontWeight.Bold,
                style = tabularNums,
                maxLines = 1,
                softWrap = false,
                lineHeight = 14.sp,
                onTextLayout = overflowProbe("dispatch time"),
            )
        }
        // The track stays full width, and the inner fill is clipped to the same pill shape so its
        // rounded end matches.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(Radius.pillShape)
                .background(surfaceRaised),
            contentAlignment = Alignment.TopStart,
        ) {
            // Due time reached → full bar.
            Box(
                modifier = Modifier
                    .fillMaxWidth(if (dispatching) 1f else fillFraction)
                    .height(4.dp)
                    .clip(Radius.pillShape)
                    .background(statusNew),
            )
        }
    }
}
