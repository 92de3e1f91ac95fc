/*
 * Renders a full-height modal bottom sheet of today's order activity as three sections separated
 * by dividers: a pace readout, a 24-bar hourly histogram and a cancellation summary.
 * InsightsBottomSheet draws only the header and passes its parameters straight to three private
 * composables, keeping no state besides the sheet state. PaceMeter and HourlyHeatBar each read the
 * local clock when they compose, so the baseline hour and the highlighted bar follow the time of
 * the latest recomposition, not any value passed in. Dismissal is only reported through onDismiss.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.borderLight
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import `is`.spatula.merchant.ui.theme.textTertiary

import java.time.LocalDateTime

/**
 * Insights bottom sheet — three cards stacked: pace meter, hourly heat
 * bar, cancellation rollup.
 *
 * @param orderCount count of orders today. Drives the pace meter
 *   denominator.
 * @param extra not used by the sheet; it only uses [orderCount].
 * @param pacePerHour orders per hour shown in the pace meter.
 * @param hourlyHistogram orders bucketed by local hour-of-day for today.
 * @param cancellationCount total cancellations this local day.
 * @param cancellationByReason reason → count.
 * @param onDismiss invoked when the sheet is dismissed.
 */
@Composable
fun InsightsBottomSheet(
    orderCount: Int,
    extra: Int,
    pacePerHour: Int,
    hourlyHistogram: Map<Int, Int>,
    cancellationCount: Int,
    cancellationByReason: Map<String, Int>,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height, with no
    // half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The sheet shows as long as this composable is in composition, so the caller must stop
    // calling it from onDismiss for the sheet to go away.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = surfaceRaised,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
        ) {
            // Header — icon + title.
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Default.Insights,
                    contentDescription = null,
                    tint = primary,
                    modifier = Modifier.size(20.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    stringResource(R.string.insights_title),
                    fontSize = FontSize.heading,
                    fontWeight = FontWeight.SemiBold,
                    color = textPrimary,
                )
            }
            Spacer(Modifier.height(16.dp))

            PaceMeter(pacePerHour = pacePerHour, orderCount = orderCount)

            Spacer(Modifier.height(20.dp))
            HorizontalDivider(thickness = 1.dp, color = borderLight)
            Spacer(Modifier.height(20.dp))

            HourlyHeatBar(hourlyHistogram = hourlyHistogram)

            Spacer(Modifier.height(20.dp))
            HorizontalDivider(thickness = 1.dp, color = borderLight)
            Spacer(Modifier.height(20.dp))

            CancellationRollup(
                count = cancellationCount,
                byReason = cancellationByReason,
            )

            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Compares the current hourly pace with today's average orders per hour, then shows the pace
 * figure and one of four captions.
 */
@Composable
private fun PaceMeter(pacePerHour: Int, orderCount: Int) {
    // Baseline = today's-average-per-hour, computed from order count
    // and the hours elapsed in the day (rounded up so first hour after
    // midnight has non-zero baseline).
    val hoursElapsed = LocalDateTime.now().let { it.hour + 1 }
    // hoursElapsed is hour + 1, so it runs from 1 to 24. At 14:30 it is 15, and 45 orders give an
    // average of 3.0 per hour.
    val avgPerHour = if (hoursElapsed > 0) orderCount.toFloat() / hoursElapsed else 0f
    // With that 3.0 average, a pace of 6 gives a ratio of 2.0.
    val ratio = if (avgPerHour > 0f) pacePerHour / avgPerHour else 0f
    // Branches are tried in order. A zero average (no orders yet today) always gives the quiet
    // caption, whatever the pace. Slow needs both a low ratio and a pace of at most 1: pace 1
    // against an average of 3.0 (ratio 0.33) is slow, but pace 2 against 5.0 (ratio 0.4) falls
    // through to steady.
    val emphasis = when {
        avgPerHour <= 0f -> stringResource(R.string.insights_pace_quiet)
        ratio >= 1.5f ->
            stringResource(R.string.insights_pace_picking_up, ratio)
        ratio <= 0.5f && pacePerHour <= 1 ->
            stringResource(R.string.insights_pace_slow)
        else -> stringResource(R.string.insights_pace_steady)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            Icons.Default.Speed,
            contentDescription = null,
            tint = textSecondary,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            stringResource(R.string.insights_pace_label),
            fontSize = FontSize.body,
            fontWeight = FontWeight.SemiBold,
            color = textSecondary,
            letterSpacing = 0.5.sp,
        )
    }
    Spacer(Modifier.height(8.dp))
    // Bottom alignment, together with the 6dp bottom padding on the unit text, sets the small
    // label low beside the large number.
    Row(verticalAlignment = Alignment.Bottom) {
        Text(
            "$pacePerHour",
            fontSize = FontSize.display,
            fontWeight = FontWeight.Bold,
            color = textPrimary,
        )
        Spacer(Modifier.width(4.dp))
        Text(
            stringResource(R.string.insights_orders_per_hour),
            fontSize = FontSize.body,
            color = textSecondary,
            modifier = Modifier.padding(bottom = 6.dp),
        )
    }
    Text(
        emphasis,
        fontSize = FontSize.caption,
        color = textTertiary,
    )
}

@Composable
private fun HourlyHeatBar(hourlyHistogram: Map<Int, Int>) {
    // max is the busiest hour's count, raised to at least 1. It is also 1 for an empty map, so the
    // division below never divides by zero.
    val max = hourlyHistogram.values.maxOrNull()?.coerceAtLeast(1) ?: 1
    // A local hour from 0 to 23, compared directly against the bar index h.
    val currentHour = LocalDateTime.now().hour
    Text(
        stringResource(R.string.insights_hourly_title),
        fontSize = FontSize.body,
        fontWeight = FontWeight.SemiBold,
        color = textSecondary,
        letterSpacing = 0.5.sp,
    )
    Spacer(Modifier.height(10.dp))
    // 24 bars across the sheet width. Heights are normalised against
    // `max`; empty hours get a 2dp baseline.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Always draws 24 bars, one for each hour from 0 to 23. Missing hours count as zero, and
        // map keys outside 0..23 never show.
        for (h in 0 until 24) {
            val count = hourlyHistogram[h] ?: 0
            val frac = count.toFloat() / max.toFloat()
            // The 64f factor matches the 64dp row height, so the busiest hour fills the row. With
            // max 10, a count of 5 gives 32dp, and a count of 0 is raised to the 2dp baseline.
            val barHeight = (64f * frac).dp.coerceAtLeast(2.dp)
            // The current hour is always solid primary, even when it has no orders. Other hours
            // with orders use primary at 40% alpha, and empty hours use the inset surface color.
            val color = when {
                h == currentHour -> primary
                count == 0 -> surfaceInset
                else -> primary.copy(alpha = 0.4f)
            }
            // weight(1f) gives all 24 columns the same width after the 2dp gaps. Bottom
            // arrangement keeps each bar standing on the row's floor.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(barHeight)
                        .clip(RoundedCornerShape(2.dp))
                        .background(color),
                )
            }
        }
    }
    Spacer(Modifier.height(4.dp))
    // Compact hour labels every 6h.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // SpaceBetween spreads the five labels evenly, with the first and last at the edges, so
        // each label only roughly sits under the hour it names.
        listOf(
            stringResource(R.string.insights_hour_0),
            stringResource(R.string.insights_hour_6),
            stringResource(R.string.insights_hour_12),
            stringResource(R.string.insights_hour_18),
            stringResource(R.string.insights_hour_23),
        ).forEach { label ->
            Text(
                label,
                fontSize = FontSize.micro,
                color = textTertiary,
            )
        }
    }
}

/**
 * Always shows the header. Below it comes either a no-cancellations message, or the total with a
 * per-reason list.
 */
@Composable
private fun CancellationRollup(count: Int, byReason: Map<String, Int>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            Icons.Default.Cancel,
            contentDescription = null,
            tint = textSecondary,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            stringResource(R.string.insights_cancellations_title),
            fontSize = FontSize.body,
            fontWeight = FontWeight.SemiBold,
            color = textSecondary,
            letterSpacing = 0.5.sp,
        )
    }
    Spacer(Modifier.height(8.dp))

    // Any count of zero returns right after the message, so nothing in byReason is shown even if
    // it has entries.
    if (count == 0) {
        Text(
            stringResource(R.string.insights_no_cancellations),
            fontSize = FontSize.body,
            color = textTertiary,
        )
        return
    }

    Row(verticalAlignment = Alignment.Bottom) {
        Text(
            "$count",
            fontSize = FontSize.headline,
            fontWeight = FontWeight.Bold,
            color = textPrimary,
        )
        Spacer(Modifier.width(6.dp))
        // The singular suffix is used only when count is exactly 1. Every other value takes the
        // plural.
        val suffix = if (count == 1) {
            stringResource(R.string.insights_cancellation_singular)
        } else {
            stringResource(R.string.insights_cancellation_plural)
        }
        Text(
            suffix,
            fontSize = FontSize.body,
            color = textSecondary,
            modifier = Modifier.padding(bottom = 4.dp),
        )
    }
    Spacer(Modifier.height(10.dp))
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Reasons are listed from highest to lowest count, and equal counts keep the map's
        // iteration order because the sort is stable. The total above is the count parameter, not
        // a sum of these values.
        byReason.entries.sortedByDescending { it.value }.forEach { (reason, n) ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    reason,
                    color = textSecondary,
                    fontSize = FontSize.caption,
                )
                Text(
                    "$n",
                    color = textPrimary,
                    fontSize = FontSize.caption,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
