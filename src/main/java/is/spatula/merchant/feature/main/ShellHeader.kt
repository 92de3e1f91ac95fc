/*
 * Builds the top row of the merchant shell: the store name, an optional injected chip, a status
 * pill and a pause/resume control. ShellHeader turns three booleans into a StorePillVisual through
 * storePillVisual and hands it to StorePill. The same isPaused flag picks PauseButton's label and
 * the callback it fires. isUpdating reaches both controls: it swaps the pill's dot for a spinner
 * and passes enabled = false to bounceClick on both. BoxWithConstraints measures the width
 * available to the header so the pause control can drop out when space is tight.
 */
package `is`.spatula.merchant.feature.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.components.LocalHealthChip
import `is`.spatula.merchant.ui.components.bounceClick
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Sizes
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.border
import `is`.spatula.merchant.ui.theme.successInk
import `is`.spatula.merchant.ui.theme.successSubtle
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import `is`.spatula.merchant.ui.theme.warningStrong
import `is`.spatula.merchant.ui.theme.warningTint

import java.util.Locale

/**
 * Compact dashboard header: store name, an optional health chip, the [StorePill], and a
 * [PauseButton] that is only shown when the available width is at least [HeaderPauseButtonMin].
 */
@Composable
fun ShellHeader(
    storeName: String,
    isAcceptingOrders: Boolean,
    isCurrentlyOpen: Boolean,
    isPaused: Boolean,
    isUpdating: Boolean,
    onPauseClick: () -> Unit,
    onResume: () -> Unit,
    onToggleOpen: (Boolean) -> Unit,
    onOpenStatus: () -> Unit,
    onMenuClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Resolved before layout; the pill's label and colours depend only on these three flags, never
    // on the measured width.
    val visual = storePillVisual(isAcceptingOrders, isCurrentlyOpen, isPaused)
    // BoxWithConstraints exposes the incoming maximum width that the pause check below reads, and
    // the Row fills that width.
    BoxWithConstraints(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Spacing.controlGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the name whatever space is left once the chip, pill and button are
            // measured, so a long name ellipsizes instead of pushing the controls off the row.
            Text(
                text = storeName,
                color = textPrimary,
                fontSize = FontSize.label,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.2).sp,
                lineHeight = 18.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The chip comes from a composition local; when none is provided the value is null,
            // nothing is emitted, and the Row adds no gap for it.
            LocalHealthChip.current?.invoke()
            StorePill(visual = visual, isLoading = isUpdating, onClick = onOpenStatus)
            // The receiver is qualified because maxWidth belongs to the BoxWithConstraints scope,
            // not the Row. At 360.dp the button is left out and the pill is the only status
            // control; at 400.dp or more the button appears.
            if (this@BoxWithConstraints.maxWidth >= HeaderPauseButtonMin) {
                // The callback is chosen here from isPaused, so PauseButton only renders; a paused
                // store gets onResume and any other store gets onPauseClick.
                PauseButton(
                    isPaused = isPaused,
                    isEnabled = !isUpdating,
                    onClick = if (isPaused) onResume else onPauseClick,
                )
            }
        }
    }
}

/**
 * Branch order decides ties: accepting orders outranks paused, and outside-hours is tested before
 * open. For example, accepting=true, open=false, paused=true gives outside_hours; accepting=false,
 * paused=true gives paused; all three false gives closed.
 */
internal fun storePillVisual(
    isAcceptingOrders: Boolean,
    isCurrentlyOpen: Boolean,
    isPaused: Boolean,
): StorePillVisual = when {
    isAcceptingOrders && !isCurrentlyOpen -> StorePillVisual(
        labelRes = R.string.store_state_outside_hours,
        foreground = textSecondary,
        background = surfaceInset,
    )
    isAcceptingOrders -> StorePillVisual(
        labelRes = R.string.store_state_open,
        foreground = successInk,
        background = successSubtle,
    )
    isPaused -> StorePillVisual(
        labelRes = R.string.store_state_paused,
        foreground = warningStrong,
        background = warningTint,
    )
    else -> StorePillVisual(
        labelRes = R.string.store_state_closed,
        foreground = textSecondary,
        background = surfaceInset,
    )
}

/**
 * This is compared with the header's own max width constraint, not the screen width.
 */
private val HeaderPauseButtonMin = 400.dp

/**
 * bounceClick is the outermost modifier, so it wraps the clipped, padded pill. While loading, the
 * click is disabled and a 10.dp spinner in the same foreground colour replaces the 6.dp dot.
 */
@Composable
fun StorePill(
    visual: StorePillVisual,
    isLoading: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .bounceClick(enabled = !isLoading, pressedScale = 0.94f, onClick = onClick)
            .clip(Radius.pillShape)
            .background(visual.background)
            .padding(horizontal = 9.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(10.dp),
                color = visual.foreground,
                strokeWidth = 1.5.dp,
            )
        } else {
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(visual.foreground),
            )
        }
        // Uppercasing with Locale.ROOT keeps the label from changing with the device locale's
        // casing rules, such as Turkish dotted i. softWrap = false keeps it on one line.
        Text(
            text = stringResource(visual.labelRes).uppercase(Locale.ROOT),
            color = visual.foreground,
            fontSize = FontSize.micro,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.3.sp,
            lineHeight = 14.sp,
            maxLines = 1,
            softWrap = false,
        )
    }
}

@Composable
fun PauseButton(
    isPaused: Boolean,
    isEnabled: Boolean,
    onClick: () -> Unit,
) {
    // The outer box fixes the laid-out height at pauseButtonHeight, so the row's height is
    // unaffected by the larger touch area inside it.
    Box(
        modifier = Modifier.height(Sizes.pauseButtonHeight),
        contentAlignment = Alignment.Center,
    ) {
        // requiredHeight lets this clickable box reach touchTarget even if that exceeds the
        // parent's height; it stays centred, so the extra tap area spreads evenly above and below.
        Box(
            modifier = Modifier
                .requiredHeight(Sizes.touchTarget)
                .bounceClick(enabled = isEnabled, pressedScale = 0.94f, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // The visible control is drawn back at pauseButtonHeight inside the enlarged tap area,
            // with the border following the same clip shape.
            Box(
                modifier = Modifier
                    .height(Sizes.pauseButtonHeight)
                    .clip(Radius.controlNarrowShape)
                    .background(surfaceInset)
                    .border(1.dp, border, Radius.controlNarrowShape)
                    .padding(horizontal = Spacing.md),
                contentAlignment = Alignment.Center,
            ) {
                // The label follows the same isPaused flag that ShellHeader uses to choose the
                // callback, so "resume" always fires onResume.
                Text(
                    text = stringResource(if (isPaused) R.string.store_resume else R.string.store_pause),
                    color = textPrimary,
                    fontSize = FontSize.caption,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 16.sp,
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
    }
}
