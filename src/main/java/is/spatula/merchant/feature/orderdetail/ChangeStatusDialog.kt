/*
 * Shows a modal that lets the user pick one of the given status strings and confirm it. The choice
 * lives in local Compose state: tapping a row replaces it, and the confirm button passes whatever
 * is chosen at click time to onConfirm. Cancel, back and outside taps all call onDismiss. The
 * dialog never hides itself, so the caller must stop composing it after either callback. Each
 * row's text comes from statusLabelRes, which maps the status string to a label that is then
 * inserted into a shared "change to" template.
 */
package `is`.spatula.merchant.feature.orderdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.components.bounceClick
import `is`.spatula.merchant.ui.components.pressScale
import `is`.spatula.merchant.ui.theme.BorderWidthAccent
import `is`.spatula.merchant.ui.theme.BorderWidthHairline
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Sizes
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.border
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary

/**
 * In-app status change prompt.
 *
 * Lists every status the merchant can currently jump to; default
 * selection is the first (i.e. the primary forward move).
 */
@Composable
fun ChangeStatusDialog(
    targets: List<String>,
    onDismiss: () -> Unit,
    onConfirm: (target: String) -> Unit,
) {
    // With no targets nothing is drawn and neither callback can fire; this also guards
    // targets.first() below, which would throw on an empty list.
    if (targets.isEmpty()) return
    // Keying remember on targets resets the choice to the first entry whenever a list that is not
    // equal to the previous one is passed, so a choice from an old list is never kept; otherwise
    // the choice survives recomposition. Plain remember does not survive configuration changes.
    var selected by remember(targets) { mutableStateOf(targets.first()) }

    // onConfirm reads selected when the button is clicked, not when the dialog is composed, so it
    // always gets the latest tap.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = surfaceRaised,
        title = {
            Text(
                stringResource(R.string.change_status_title),
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column {
                Text(
                    text = stringResource(R.string.change_status_message),
                    color = textSecondary,
                    fontSize = FontSize.label,
                    lineHeight = 20.sp,
                )
                // Separates the explanatory message from the list of choices.
                Spacer(Modifier.height(Spacing.lg))
                Column(
                    verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                ) {
                    // A row is highlighted when its string equals selected, so equal strings in
                    // targets would all highlight together.
                    targets.forEach { status ->
                        val isSelected = status == selected
                        // Modifier order matters here: the background comes after clip so it takes
                        // the button shape, the border is drawn on that same shape, and padding
                        // comes last so the text sits inside the border. heightIn keeps short rows
                        // at least Sizes.touchTarget tall.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = Sizes.touchTarget)
                                .bounceClick { selected = status }
                                .clip(Radius.buttonShape)
                                .background(if (isSelected) surfaceRaised else surfaceInset)
                                .border(
                                    width = if (isSelected) BorderWidthAccent else BorderWidthHairline,
                                    color = if (isSelected) textPrimary else border,
                                    shape = Radius.buttonShape,
                                )
                                .padding(vertical = Spacing.md),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The inner stringResource resolves the status label first, which is
                            // then passed as the format argument of change_status_to; "ready", for
                            // example, yields the timeline_ready text inside that template.
                            Text(
                                stringResource(
                                    R.string.change_status_to,
                                    stringResource(statusLabelRes(status)),
                                ),
                                color = if (isSelected) textPrimary else textSecondary,
                                fontSize = FontSize.label,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 18.sp,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            val interactionSource = remember { MutableInteractionSource() }
            Button(
                onClick = { onConfirm(selected) },
                modifier = Modifier
                    .pressScale(interactionSource = interactionSource)
                    .height(Sizes.buttonHeight),
                shape = Radius.buttonShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = textPrimary,
                    contentColor = Color.White,
                ),
                interactionSource = interactionSource,
            ) {
                Text(
                    stringResource(R.string.change_status_confirm),
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 18.sp,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel uses the same onDismiss as a back press or outside tap, so the caller
                // cannot tell them apart.
                Text(
                    stringResource(R.string.action_cancel),
                    color = textSecondary,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 18.sp,
                )
            }
        },
    )
}

/**
 * Only four strings have their own label; every other value, including "completed" or any unknown
 * status, gets the completed label.
 */
private fun statusLabelRes(status: String): Int = when (status) {
    "confirmed" -> R.string.timeline_accepted
    "preparing" -> R.string.timeline_preparing
    "ready" -> R.string.timeline_ready
    "delivering" -> R.string.timeline_out_for_delivery
    else -> R.string.timeline_completed
}
