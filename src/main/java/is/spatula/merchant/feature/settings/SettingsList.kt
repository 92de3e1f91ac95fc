/*
 * Builds the shared pieces of the settings screens in Compose: a rounded, bordered card container,
 * tappable rows with a title, subtitle and chevron, a row with an icon and a coloured label, and a
 * page header with an optional back button. SettingsRowGroup takes a ColumnScope content lambda,
 * so rows passed to it stack vertically inside one card that supplies the shape, surface colour
 * and hairline border. Each row draws only its own background and, if asked, its divider. The rows
 * hold no state, so callers choose showDivider for each row themselves, for example false on the
 * last one.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.draw.clip
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.components.bounceClick
import `is`.spatula.merchant.ui.theme.Border
import `is`.spatula.merchant.ui.theme.BorderWidthHairline
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.PrimaryLight
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Sizes
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.SurfaceRaised
import `is`.spatula.merchant.ui.theme.TextPrimary
import `is`.spatula.merchant.ui.theme.TextSecondary
import `is`.spatula.merchant.ui.theme.TextTertiary

/**
 * Composition local that yields false unless an ancestor provides another value; readers get that
 * default whenever there is no provider.
 */
val LocalSettingsFlat = compositionLocalOf { false }

@Composable
fun SettingsRowGroup(content: @Composable ColumnScope.() -> Unit) {
    // clip comes before background so the fill is cut to the card's rounded corners, and the
    // border reuses the same shape so its outline follows the clipped edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.cardShape)
            .background(SurfaceRaised)
            .border(BorderWidthHairline, Border, Radius.cardShape),
        content = content
    )
}

@Composable
fun SettingsRow(
    title: String,
    subtitle: String,
    highlighted: Boolean,
    showDivider: Boolean,
    onClick: () -> Unit
) {
    Column {
        // Modifier order matters here: background and bounceClick come before padding, so the
        // highlight fill and the tap area cover the whole row including its padding. heightIn
        // keeps the row at least 64dp tall even when the subtitle is short.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .background(if (highlighted) PrimaryLight else Color.Transparent)
                .bounceClick(pressedScale = 0.99f, onClick = onClick)
                .padding(horizontal = Spacing.lg, vertical = Spacing.md),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all the width left after the spacer and the
            // chevron, so long text is ellipsized instead of pushing the arrow out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // The title is held to one line, while the subtitle below may wrap to two; both
                // end with an ellipsis when cut.
                Text(
                    title,
                    color = TextPrimary,
                    fontSize = FontSize.label,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    subtitle,
                    color = TextSecondary,
                    fontSize = FontSize.body,
                    lineHeight = 18.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
            Spacer(Modifier.width(Spacing.md))
            // The chevron has a null content description, so accessibility services treat it as
            // decoration.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, modifier = Modifier.size(22.dp), tint = TextTertiary)
        }
        // The divider's start inset is Spacing.lg, the same as the row's horizontal padding, so it
        // lines up with the text rather than with the card edge.
        if (showDivider) {
            HorizontalDivider(
                modifier = Modifier.padding(start = Spacing.lg),
                thickness = 1.dp,
                color = Border
            )
        }
    }
}

@Composable
fun SettingsTextRow(icon: ImageVector, label: String, color: Color, enabled: Boolean = true, onClick: () -> Unit) {
    // The minimum height is the theme touch target plus 8dp; enabled and a pressed scale of 0.99
    // are passed on to bounceClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Sizes.touchTarget + 8.dp)
            .clip(Radius.controlShape)
            .bounceClick(enabled, 0.99f, onClick = onClick)
            .padding(horizontal = Spacing.lg),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The disabled state shows only as alpha 0.45 on both icon and label. copy replaces the
        // colour's alpha rather than multiplying it, so a colour with alpha 0.8 is drawn at 0.45,
        // not 0.36.
        Icon(icon, null, modifier = Modifier.size(20.dp), tint = color.copy(alpha = if (enabled) 1f else 0.45f))
        Text(
            label,
            color = color.copy(alpha = if (enabled) 1f else 0.45f),
            fontSize = FontSize.label,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
fun SettingsPageHeader(title: String, onBack: (() -> Unit)?) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(SurfaceRaised)
                .padding(horizontal = Spacing.md, vertical = Spacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null onBack drops the back button and puts a Spacing.xs spacer in its place, so
            // the title keeps a small start gap.
            if (onBack != null) {
                // The back button is one touch target square, clipped to a circle, with a
                // pressedScale of 0.90 against the 0.99 used by the rows.
                Box(
                    modifier = Modifier
                        .size(Sizes.touchTarget)
                        .clip(CircleShape)
                        .bounceClick(pressedScale = 0.90f, onClick = onBack),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.order_detail_back), modifier = Modifier.size(22.dp), tint = TextPrimary)
                }
            } else {
                Spacer(Modifier.width(Spacing.xs))
            }
            Text(
                title,
                modifier = Modifier.weight(1f).padding(start = Spacing.xs),
                color = TextPrimary,
                fontSize = FontSize.emphasis,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // This divider spans the full width, unlike the inset divider under SettingsRow.
        HorizontalDivider(thickness = 1.dp, color = Border)
    }
}
