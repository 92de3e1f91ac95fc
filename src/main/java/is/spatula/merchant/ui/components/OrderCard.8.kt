package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.textSecondary

/** Minimum height of the tag chips. */
private val TagChipHeight = 0.dp

// ── Reusable sub-composables ─────────────────────────────────────────────────

/**
 * Small pill marking a test order. The label comes from the string
 * resources; the background color uses the theme's [primary] token.
 */
@Composable
fun TestBadge() {
    // Modifier order matters: clipping before the background rounds the fill, and padding after it
    // keeps the padding inside the colored pill.
    Box(
        modifier = Modifier
            .heightIn(min = TagChipHeight)
            .clip(Radius.pillShape)
            .background(primary)
            .padding(horizontal = Spacing.sm),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text       = stringResource(R.string.order_test_badge),
            color      = Color.White,
            fontSize   = FontSize.micro,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp,
            lineHeight = 13.sp,
            onTextLayout = overflowProbe("test badge")
        )
    }
}

/**
 * Small provenance chip for an order.
 *
 * Marketplace orders get a brand-colored pill. Other channels show no chip
 * unless [force] is set, in which case they get a neutral pill.
 */
@Composable
fun SourceChip(channel: SourceChannel, force: Boolean = false) {
    // Non-marketplace channels render nothing unless forced, so callers can pass any channel
    // without checking first.
    if (!channel.isMarketplace && !force) return
    // Only marketplace channels take brand colors; a forced non-marketplace channel gets the
    // neutral inset pill.
    val isExternal = channel.isMarketplace
    // channels without a label of their own fall back to the generic
    // direct-order label
    val label       = channel.label.ifBlank { stringResource(R.string.order_source_direct) }
    // If both the channel label and the fallback string are blank, no chip is drawn rather than an
    // empty pill.
    if (label.isBlank()) return
    Box(
        modifier = Modifier
            .clip(Radius.pillShape)
            .background(if (isExternal) channel.brand else surfaceInset)
            .padding(horizontal = Spacing.sm, vertical = Spacing.xxs),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = label,
            color = if (isExternal) channel.onBrand else textSecondary,
            fontSize = FontSize.micro,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.3.sp,
            lineHeight = 13.sp
        )
    }
}

@Composable
fun OrderTypeBadge(orderType: String) {
    // Matching is exact and case-sensitive; any other value, including an empty or unknown string,
    // falls through to the pickup label and info colors.
    val (label, bg, fg) = when (orderType) {
        "delivery" -> Triple(
            stringResource(R.string.order_type_delivery),
            `is`.spatula.merchant.ui.theme.warningLight,
            `is`.spatula.merchant.ui.theme.warningStrong
        )
        "dine_in" -> Triple(
            stringResource(R.string.order_type_dine_in),
            `is`.spatula.merchant.ui.theme.successLight,
            `is`.spatula.merchant.ui.theme.successStrong
        )
        else -> Triple(
            stringResource(R.string.order_type_pickup),
            `is`.spatula.merchant.ui.theme.infoLight,
            `is`.spatula.merchant.ui.theme.info
        )
    }
    // The pill modifiers sit on the Text itself, in the same clip, background, padding order as
    // the Box-based chips.
    Text(
        text          = label,
        modifier      = Modifier
            .clip(Radius.pillShape)
            .background(bg)
            .padding(horizontal = Spacing.sm, vertical = Spacing.xxs),
        color         = fg,
        fontSize      = FontSize.tag,
        fontWeight    = FontWeight.SemiBold,
        lineHeight    = 14.sp
    )
}
