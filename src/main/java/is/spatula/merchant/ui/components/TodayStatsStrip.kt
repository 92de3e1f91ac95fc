/*
 * Renders a strip summarizing the store's day: order count, revenue, optional pace and average
 * ticket time, and active count, each shown as a bold value above a small label. TodayStatsStrip
 * reads the store locale, builds the rounded row container, and emits one StatColumn per shown
 * figure in a fixed order. StatColumn weights each column equally so they share the row width.
 * Revenue is formatted through the locale's compact money form.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.locale.LocalStoreLocale
import `is`.spatula.merchant.core.locale.StoreLocale
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.border
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary

/**
 * revenueCents is a whole number of cents handed unchanged to formatting. A pacePerHour of zero or
 * below, or a null avgTicketMinutes, hides that column, so the row holds three to five columns.
 */
@Composable
fun TodayStatsStrip(
    ordersCount: Int,
    revenueCents: Int,
    activeCount: Int,
    pacePerHour: Int = 0,
    avgTicketMinutes: Int? = null,
    onClick: (() -> Unit)? = null,
    backgroundColor: Color = surfaceInset,
    primaryTextColor: Color = textPrimary,
    secondaryTextColor: Color = textSecondary,
    modifier: Modifier = Modifier,
) {
    // Reading the composition local here ties the strip to it, so a new store locale recomposes
    // the row with revenue reformatted.
    val storeLocale = LocalStoreLocale.current
    // Single inline numeric row with tabular figures. When onClick is
    // non-null the strip becomes a tappable surface.
    val base = modifier.fillMaxWidth()
    // The click modifier goes on the outer chain, ahead of clip and padding, so it wraps the whole
    // strip including its padding.
    val clickable = if (onClick != null) {
        base.bounceClick(onClick = onClick)
    } else base
    // Clip comes before background so the fill follows the chip shape's corners, and the border
    // reuses that shape to trace the same outline.
    Row(
        modifier = clickable
            .clip(Radius.chipShape)
            .background(backgroundColor)
            .border(1.dp, border, Radius.chipShape)
            .padding(horizontal = Spacing.lg, vertical = Spacing.md),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        StatColumn(
            value = ordersCount.toString(),
            label = stringResource(R.string.stats_orders),
            valueColor = primaryTextColor,
            labelColor = secondaryTextColor,
        )
        StatColumn(
            value = formatRevenue(revenueCents, storeLocale),
            label = stringResource(R.string.stats_revenue),
            valueColor = primaryTextColor,
            labelColor = secondaryTextColor,
        )
        // Pace + avg-ticket are independently optional columns, hidden via
        // the defaults.
        if (pacePerHour > 0) {
            // The pace is passed as a format argument, so pacePerHour = 12 fills the unit_per_hour
            // string with 12.
            StatColumn(
                value = stringResource(R.string.unit_per_hour, pacePerHour),
                label = stringResource(R.string.stats_pace),
                valueColor = primaryTextColor,
                labelColor = secondaryTextColor,
            )
        }
        // Unlike pace, zero still shows here: avgTicketMinutes = 0 renders a column, and only null
        // hides it.
        if (avgTicketMinutes != null) {
            StatColumn(
                value = stringResource(R.string.unit_minutes_short, avgTicketMinutes),
                label = stringResource(R.string.stats_avg_ticket),
                valueColor = primaryTextColor,
                labelColor = secondaryTextColor,
            )
        }
        // Active count stays last whatever optional columns appear before it.
        StatColumn(
            value = activeCount.toString(),
            label = stringResource(R.string.stats_active),
            valueColor = primaryTextColor,
            labelColor = secondaryTextColor,
        )
    }
}

/**
 * The RowScope receiver makes Modifier.weight available. With weight 1f on every column, five
 * columns each get a fifth of the width left after spacing.
 */
@Composable
private fun RowScope.StatColumn(
    value: String,
    label: String,
    valueColor: Color,
    labelColor: Color,
) {
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A single line means an overlong value is cut off instead of wrapping and making this
        // column taller than its neighbors.
        Text(
            text = value,
            color = valueColor,
            fontSize = FontSize.emphasis,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            // Tabular figures so 9 ↔ 10 doesn't reflow the row width.
            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum"),
        )
        // Labels are also held to one line, so every column keeps the same two-line height.
        Text(
            text = label,
            color = labelColor,
            fontSize = FontSize.tag,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

// Formats the cents amount with the store's compact money form to keep the
// dense stats strip tidy.
private fun formatRevenue(cents: Int, storeLocale: StoreLocale): String =
    storeLocale.formatMoneyCompact(cents)
