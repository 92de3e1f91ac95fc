package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Sizes
import `is`.spatula.merchant.ui.theme.border
import `is`.spatula.merchant.ui.theme.statusLate
import `is`.spatula.merchant.ui.theme.textSecondary
import java.util.Locale

// Caption, figure and (on expansive cards) a progress bar, on a tinted background.
@Composable
private fun TimerColumn(
    timer: CardTimer,
    color: Color,
    metrics: CardMetrics,
    kitchenMode: Boolean,
) {
    // Clip comes before background so the 10% tint follows the rounded shape.
    Column(
        modifier = Modifier
            .width(metrics.timerWidth)
            .clip(Radius.controlShape)
            .background(color.copy(alpha = 0.1f))
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Locale.ROOT keeps the uppercasing the same on every device locale. An alert caption
        // switches to the late colour whatever the column colour is.
        Text(
            text = stringResource(timer.captionRes).uppercase(Locale.ROOT),
            modifier = Modifier.padding(bottom = TimerCaptionGap),
            color = if (timer.alert) statusLate else color.copy(alpha = 0.75f),
            textAlign = TextAlign.Center,
            style = LocalTextStyle.current.merge(CaptionStyle),
            onTextLayout = overflowProbe("timer caption"),
        )
        // Whole hours get the short hours unit; otherwise the timer's own figure.
        val figure = timer.hours?.let { stringResource(R.string.unit_hours_short, it.toInt()) }
            ?: timer.figure
        // The figure stays on one line; it is never wrapped inside the fixed-width column.
        Text(
            text = figure,
            color = color,
            softWrap = false,
            maxLines = 1,
            style = LocalTextStyle.current.merge(figureStyle(metrics.tight, kitchenMode)),
            onTextLayout = overflowProbe("timer figure"),
        )
        // Only expansive cards get the progress bar; the others show caption and figure alone.
        if (metrics.expansive) {
            Spacer(Modifier.height(TimerBarGapTop))
            // The full-width track in the border colour; the fill is drawn over it from the start
            // edge.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(Sizes.cardProgressBar)
                    .clip(Radius.pillShape)
                    .background(border)
            ) {
                // Only a positive fraction draws the fill; at zero or below, the bare track shows.
                // fillMaxWidth takes a share of the track width, so 0.5 fills half of it.
                if (timer.progress > 0f) {
                    Box(
                        Modifier
                            .fillMaxWidth(timer.progress)
                            .fillMaxHeight()
                            .clip(Radius.pillShape)
                            .background(color)
                    )
                }
            }
        }
    }
}

// ---- CTA button ----------------------------------------------------------

private val CtaPaddingH = 15.dp
/**
 * Used when the card is tight, leaving the label 2.dp more room on each side.
 */
private val CtaPaddingHNarrow = 13.dp

// The button wraps its label instead of collapsing: it grows taller, never wider.
@Composable
private fun Cta(
    action: StatusAction,
    label: String,
    wrap: Boolean,
    tight: Boolean,
    busy: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // heightIn, not a fixed height: the button floors at the card CTA height
    // but grows if the label needs more than that.
    val minTouch = modifier.heightIn(min = Sizes.cardCtaHeight)
    // Order matters: clip and background follow the click handler and precede padding, so the tint
    // fills the padded area within the rounded shape. Busy both disables the click and greys the
    // background.
    val pressable = minTouch
        .bounceClick(enabled = !busy, pressedScale = 0.96f, onClick = onClick)
        .clip(Radius.controlShape)
        .background(if (busy) textSecondary else action.color)
        .padding(
            horizontal = if (tight) CtaPaddingHNarrow else CtaPaddingH,
            vertical = if (wrap) CtaWrapPaddingV else 0.dp,
        )

    Box(modifier = pressable, contentAlignment = Alignment.Center) {
        if (busy) {
            // While busy, a spinner replaces the label and clicks are disabled.
            CircularProgressIndicator(
                modifier = Modifier.size(BusySpinner),
                color = Color.White,
                strokeWidth = BusySpinnerStroke,
            )
        } else {
            Text(
                text = label,
                color = Color.White,
                // Wrapping is opt-in: otherwise the label is clamped to one line.
                maxLines = if (wrap) Int.MAX_VALUE else 1,
                textAlign = TextAlign.Center,
                softWrap = wrap,
                style = LocalTextStyle.current.merge(ctaStyle(tight)),
                onTextLayout = overflowProbe("button label"),
            )
        }
    }
}
