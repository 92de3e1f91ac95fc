/*
 * Draws an alert card for one order-alerts problem, and every visual and action choice hangs on
 * whether that problem is fixable. Fixable problems use the error palette; the unsupported case
 * uses the warning palette. A header row shows an icon, a title and a body string picked per
 * problem. Below it sits either a full-width fix button or a right-aligned dismiss button. The
 * caller owns the working state and reacts to the two callbacks; the card only remembers one
 * interaction source.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.error
import `is`.spatula.merchant.ui.theme.errorDark
import `is`.spatula.merchant.ui.theme.errorLight
import `is`.spatula.merchant.ui.theme.warningLight
import `is`.spatula.merchant.ui.theme.warningStrong

/**
 * A slim banner surfacing that order alerts need attention. For a fixable [problem] it offers
 * [onFix]; [OrderAlertsProblem.NOT_SUPPORTED] has no fix, so it renders as an informational banner
 * with a Dismiss ([onDismiss]) instead.
 *
 * [isWorking] swaps [onFix]'s label for a spinner and disables the button while a fix is in flight.
 */
@Composable
fun OrderAlertsBanner(
    problem: OrderAlertsProblem,
    isWorking: Boolean,
    onFix: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only NOT_SUPPORTED counts as unfixable. A new unfixable constant would get the error palette
    // and a fix button unless this check also names it.
    val fixable = problem != OrderAlertsProblem.NOT_SUPPORTED
    // Padding is applied twice because modifiers apply in order. The first padding sits outside
    // the background and border, so it acts as a margin. The second sits inside them, so it insets
    // the content from the rounded edge.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.md, vertical = Spacing.sm)
            .background(
                color = if (fixable) errorLight else warningLight,
                shape = RoundedCornerShape(12.dp),
            )
            .border(
                width = 1.dp,
                color = (if (fixable) errorDark else warningStrong).copy(alpha = 0.35f),
                shape = RoundedCornerShape(12.dp),
            )
            .padding(horizontal = Spacing.md, vertical = Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // The null contentDescription makes the icon decorative, so accessibility services
            // skip it and rely on the title and body text.
            Icon(
                imageVector = Icons.Default.NotificationsOff,
                contentDescription = null,
                tint = if (fixable) errorDark else warningStrong,
                modifier = Modifier.size(24.dp),
            )
            // The weight gives the text column all the row width left after the 24dp icon and
            // spacing, so a long body wraps instead of pushing the icon out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(
                        if (fixable) {
                            R.string.order_alerts_title
                        } else {
                            R.string.order_alerts_unsupported_title
                        }
                    ),
                    fontSize = FontSize.label,
                    fontWeight = FontWeight.SemiBold,
                    color = if (fixable) errorDark else warningStrong,
                )
                // This when has no else branch, so adding a constant to OrderAlertsProblem stops
                // compilation here until it gets a body string.
                Text(
                    text = stringResource(
                        when (problem) {
                            OrderAlertsProblem.NOTIFICATIONS_BLOCKED ->
                                R.string.order_alerts_blocked_body
                            OrderAlertsProblem.NOT_SET_UP -> R.string.order_alerts_not_set_up_body
                            OrderAlertsProblem.SETUP_FAILED -> R.string.order_alerts_failed_body
                            OrderAlertsProblem.NOT_SUPPORTED ->
                                R.string.order_alerts_unsupported_body
                        }
                    ),
                    fontSize = FontSize.caption,
                    color = if (fixable) errorDark else warningStrong,
                )
            }
        }
        // Fixable problems get a call to action; the unsupported case has no fix, so it only
        // offers a dismiss.
        if (fixable) {
            // remember keeps the same source across recompositions. The same instance goes to both
            // pressScale and the Button, so the modifier sees the presses the Button emits.
            val interactionSource = remember { MutableInteractionSource() }
            // While isWorking is true, the button is disabled, so repeated taps cannot start a
            // second onFix while one is in flight.
            Button(
                onClick = onFix,
                enabled = !isWorking,
                modifier = Modifier.fillMaxWidth().pressScale(interactionSource),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = error,
                    contentColor = Color.White,
                ),
                interactionSource = interactionSource,
            ) {
                // Because the button fills the width, swapping the label for the spinner leaves
                // its width unchanged.
                if (isWorking) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        text = stringResource(R.string.order_alerts_fix),
                        fontWeight = FontWeight.SemiBold,
                        color = Color.White,
                    )
                }
            }
        } else {
            // The dismiss button is always enabled, since dismissing needs no work in flight.
            // align is the Column scope modifier that pushes it to the end edge.
            TextButton(
                onClick = onDismiss,
                enabled = true,
                modifier = Modifier.align(Alignment.End),
            ) {
                Text(
                    text = stringResource(R.string.order_alerts_dismiss),
                    fontWeight = FontWeight.SemiBold,
                    color = warningStrong,
                )
            }
        }
    }
}
