/*
 * Renders one step of a guided tour as a modal dialog; the caller owns the step index and the
 * visibility flag and moves them forward in response to the two callbacks. Each recomposition
 * reads the current step's icon, title and body resources and picks the button layout from whether
 * this is the final step. The confirm button always calls onNext. Skipping, whether by the text
 * button or by dismissing the dialog, calls onSkip. A private progress row draws one bar per step,
 * followed by a formatted step counter.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import `is`.spatula.merchant.core.walkthrough.WalkthroughStep
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.borderStrong
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.primaryLight
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary

/**
 * Guided walkthrough dialog that shows one step of [steps] at a time.
 * Nothing is shown when [visible] is false or [step] is out of range.
 */
@Composable
fun WalkthroughDialog(
    visible: Boolean,
    steps: List<WalkthroughStep>,
    step: Int,
    onNext: () -> Unit,
    onSkip: () -> Unit,
) {
    // Returning before AlertDialog is emitted removes the dialog from composition entirely, so
    // hiding it needs no separate state.
    if (!visible) return
    // This guard is what makes steps[step] below safe; an empty list or a stale index left over
    // after the list shrinks renders nothing instead of throwing.
    if (step !in steps.indices) return

    val currentStep = steps[step]
    // After the guard above, this is true only when step equals lastIndex; for example, with 3
    // steps lastIndex is 2, so only step 2 shows the finishing label.
    val isLastStep = step >= steps.lastIndex

    // Back presses and outside taps route to onSkip, so they end the tour even on the last step,
    // where no skip button is shown.
    AlertDialog(
        onDismissRequest = onSkip,
        confirmButton = {
            Button(
                onClick = onNext,
                shape = Radius.chipShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = primary,
                    contentColor = Color.White,
                ),
                contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp),
            ) {
                // On the final step the check icon comes before the label; otherwise the forward
                // arrow follows it, so the icon order flips between the two cases.
                if (isLastStep) {
                    Icon(
                        Icons.Default.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Color.White,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.tour_got_it), color = Color.White, fontWeight = FontWeight.SemiBold)
                } else {
                    Text(stringResource(R.string.tour_next), color = Color.White, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(6.dp))
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowForward,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Color.White,
                    )
                }
            }
        },
        dismissButton = if (!isLastStep) {
            {
                // This skip button exists only on non-final steps, because dismissButton is null
                // once isLastStep is true.
                TextButton(onClick = onSkip) {
                    Text(
                        stringResource(R.string.tour_skip),
                        color = textSecondary,
                    )
                }
            }
        } else null,
        icon = {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(primaryLight),
                contentAlignment = Alignment.Center,
            ) {
                // The step icon is decorative, with a null content description, so screen readers
                // rely on the title and body text.
                Icon(
                    currentStep.icon,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = primary,
                )
            }
        },
        title = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Step indicator
                StepIndicator(current = step, total = steps.size)
                // The step indicator sits above the title inside the same slot, so it is drawn on
                // every step, including the last.
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(currentStep.titleRes),
                    color = textPrimary,
                    fontSize = FontSize.heading,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        },
        text = {
            Text(
                stringResource(currentStep.bodyRes),
                color = textSecondary,
                fontSize = FontSize.label,
                lineHeight = 20.sp,
            )
        },
        shape = Radius.sheetShape,
        containerColor = surfaceRaised,
    )
}

/**
 * Draws the progress bars and counter. Expects current to lie in 0 until total, which the caller's
 * range guard ensures.
 */
@Composable
private fun StepIndicator(current: Int, total: Int) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Bars up to and including current are filled, and the current one is wider; for example,
        // current=1 and total=3 give 16dp primary, 24dp primary and 16dp borderStrong.
        for (i in 0 until total) {
            Box(
                modifier = Modifier
                    .height(4.dp)
                    .width(if (i == current) 24.dp else 16.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(if (i <= current) primary else borderStrong),
            )
        }
        Spacer(Modifier.width(8.dp))
        // The counter is one-based, so index 0 of 3 is formatted with 1 and 3.
        Text(
            stringResource(R.string.tour_step_indicator, current + 1, total),
            color = textSecondary,
            fontSize = FontSize.tag,
            fontWeight = FontWeight.Medium,
        )
    }
}
