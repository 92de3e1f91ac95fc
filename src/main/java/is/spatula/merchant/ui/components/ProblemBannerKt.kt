package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.error
import `is`.spatula.merchant.ui.theme.errorDark
import `is`.spatula.merchant.ui.theme.errorLight
import `is`.spatula.merchant.ui.theme.warningStrong
import `is`.spatula.merchant.ui.theme.warningTint

/**
 * A full-width, muted-tinted banner telling the merchant something went wrong, in
 * red for [ProblemSeverity.ERROR] or amber for anything softer.
 *
 * Laid out as a leading-to-trailing stack, so the button and the close always have
 * a fixed, reserved home and the title can never crush them:
 *
 *  • **Message block (leading, weighted)** — the [icon], the [title] line (which
 *    wraps), and an optional [detail] underneath. It takes whatever width is left;
 *    the trailing block below holds its full size.
 *  • **Action (trailing)** — an optional [actionLabel]/[onAction] button with a
 *    white label on the severity's solid colour.
 *  • **Dismiss (trailing)** — an optional [onDismiss] close.
 *
 * Side-by-side while the banner is at least [StackBelow] wide, and stacked (message
 * row over a full-width button beneath it) once it gets narrower — decided by
 * measuring the banner's own width.
 */
@Composable
fun ProblemBanner(
    title: String,
    modifier: Modifier = Modifier,
    detail: String? = null,
    severity: ProblemSeverity = ProblemSeverity.ERROR,
    icon: ImageVector = Icons.Default.ErrorOutline,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
) {
    val isError = severity == ProblemSeverity.ERROR
    // Every severity other than ERROR gets the amber palette.
    val background = if (isError) errorLight else warningTint
    val accent = if (isError) errorDark else warningStrong
    val actionTint = if (isError) error else warningStrong
    val shape = RoundedCornerShape(12.dp)

    // The outer padding comes before the background so the margin stays untinted. The inner
    // padding comes after the border so the content is inset within it.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.md, vertical = Spacing.xs)
            .background(background, shape)
            .border(1.dp, accent.copy(alpha = 0.30f), shape)
            .padding(start = Spacing.md, top = Spacing.sm, end = Spacing.xs, bottom = Spacing.sm),
    ) {
        // maxWidth is measured inside both paddings, so this compares the banner's content width,
        // not the screen width. Exactly 520.dp stays side-by-side; only strictly narrower stacks.
        val stacked = maxWidth < StackBelow

        // Icon + wrapping message — the leading, weighted block. Takes the width
        // left over; the fixed trailing block below holds its full size.
        val message = @Composable { m: Modifier ->
            Row(m, horizontalArrangement = Arrangement.spacedBy(Spacing.md), verticalAlignment = Alignment.CenterVertically) {
                // The icon is decorative because the title carries the meaning; the icon-only
                // close gets a spoken description instead.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = accent,
                    modifier = Modifier.size(28.dp),
                )
                Column(Modifier.padding(vertical = 2.dp)) {
                    Text(
                        text = title,
                        color = accent,
                        fontSize = FontSize.emphasis,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 21.sp,
                    )
                    // With no detail there is no second line and no extra top padding.
                    if (detail != null) {
                        Text(
                            text = detail,
                            color = accent,
                            fontSize = FontSize.body,
                            lineHeight = 18.sp,
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                }
            }
        }

        // Action button — its own trailing block, never re-weighted.
        val action = @Composable { m: Modifier ->
            if (actionLabel != null && onAction != null) {
                // One interaction source feeds both pressScale and the Button, so the scale
                // follows this button's own presses. It is remembered per call site, so switching
                // between stacked and side-by-side starts a fresh one.
                val source = remember { MutableInteractionSource() }
                // The button appears only when both actionLabel and onAction are non-null;
                // otherwise nothing is emitted and no spacing gap is left.
                Button(
                    onClick = onAction,
                    modifier = m.pressScale(source),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = actionTint, contentColor = Color.White),
                    interactionSource = source,
                ) {
                    Text(
                        text = actionLabel,
                        color = Color.White,
                        fontSize = FontSize.label,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // Dismiss (×) — the furthest trailing slot.
        val close = @Composable {
            // With no onDismiss the close slot is empty and takes no width.
            if (onDismiss != null) {
                IconButton(onClick = onDismiss, modifier = Modifier.size(40.dp)) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = stringResource(R.string.problem_dismiss),
                        tint = accent,
                    )
                }
            }
        }

        if (stacked) {
            // Narrow: message row on top, the action spanning full width beneath.
            Column(Modifier.padding(end = Spacing.sm), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                // Top alignment keeps the close beside the title's first line when the message
                // wraps to several lines.
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    // The weight lets the message take only the leftover width, so the close keeps
                    // its full 40.dp.
                    message(Modifier.weight(1f))
                    close()
                }
                action(Modifier.fillMaxWidth())
            }
        } else {
            // Wider: message + action + close side-by-side; the message wraps beside
            // the button rather than stranding the button beneath it.
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
                // The message wraps beside the button rather than pushing the action or close off
                // the row.
                message(Modifier.weight(1f))
                action(Modifier)
                close()
            }
        }
    }
}

/**
 * Below this banner width the action stacks below the message instead of sitting
 * beside it.
 */
private val StackBelow = 520.dp
