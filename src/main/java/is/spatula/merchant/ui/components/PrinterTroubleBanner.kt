/*
 * Draws a rounded, error-coloured banner for troubled printers and draws nothing when there are
 * none. The message and the fix button are each built once as a composable lambda that takes a
 * Modifier. They are then placed side by side or stacked, depending on the width
 * BoxWithConstraints measures. The text comes from string and plural resources, chosen by how many
 * troubles there are and how many jobs are waiting.
 */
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
import androidx.compose.material.icons.filled.PrintDisabled
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.PrinterDto
import `is`.spatula.merchant.core.printing.PrinterStatusTracker
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.error
import `is`.spatula.merchant.ui.theme.errorDark
import `is`.spatula.merchant.ui.theme.errorLight

/**
 * The POS's "printer trouble" surface for the printers in [troubles]. With a
 * single troubled printer it names the printer and its cause; with several it
 * shows their count. A line below tells how many jobs are waiting.
 *
 * The fix button calls [onFix] with the first trouble's printer.
 *
 * Renders nothing when [troubles] is empty.
 */
@Composable
fun PrinterTroubleBanner(
    troubles: List<PrinterStatusTracker.Trouble>,
    onFix: (PrinterDto) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning here emits no composable at all, so an empty list leaves no gap. It also makes
    // first non-null below, so troubles.size is at least one from here on.
    val first = troubles.firstOrNull() ?: return
    // Total waiting across all troubled printers.
    val waiting = troubles.sumOf { it.waiting.size }
    // One shape is shared by the background and the border so that their corners line up.
    val shape = RoundedCornerShape(12.dp)

    // Modifier order matters here: the first padding lies outside the background and border and
    // acts as a margin, while the second lies inside them. So maxWidth inside this box is the
    // width left after both paddings, and that is the value compared with StackBelow.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.md, vertical = Spacing.sm)
            .background(errorLight, shape)
            .border(1.dp, error.copy(alpha = 0.35f), shape)
            .padding(horizontal = Spacing.md, vertical = Spacing.sm),
    ) {
        // The caller passes the modifier, so the same button can fill the width when stacked and
        // keep its natural width in a row. The one remembered interaction source goes to both
        // Button and pressScale, so pressScale reacts to this button's presses.
        val fixButton: @Composable (Modifier) -> Unit = { m ->
            val src = remember { MutableInteractionSource() }
            Button(
                onClick = { onFix(first.printer) },
                modifier = m.pressScale(src),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = error,
                    contentColor = Color.White,
                ),
                interactionSource = src,
            ) {
                Text(
                    stringResource(R.string.printer_trouble_fix),
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // In the row layout this gets weight(1f), so the text takes whatever width the button
        // leaves.
        val message: @Composable (Modifier) -> Unit = { m ->
            Row(
                modifier = m,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                // With no content description, accessibility services skip the icon, and the title
                // carries the meaning.
                Icon(
                    Icons.Default.PrintDisabled,
                    contentDescription = null,
                    tint = errorDark,
                    modifier = Modifier.size(24.dp),
                )
                Column {
                    // Name a lone printer; otherwise give the printer count.
                    val title = if (troubles.size == 1) {
                        stringResource(R.string.printer_trouble_title_one, first.printerName)
                    } else {
                        stringResource(R.string.printer_trouble_title_many, troubles.size)
                    }
                    Text(
                        title,
                        color = errorDark,
                        fontSize = FontSize.label,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The specific cause, only when it's unambiguous (one
                    // printer).
                    troubles.takeIf { it.size == 1 }?.firstOrNull()?.cause?.let { cause ->
                        val causeRes = when (cause) {
                            // This when is an expression with no else branch, so a new Cause value
                            // stops compilation until it is given a string here.
                            PrinterStatusTracker.Cause.BLUETOOTH_OFF ->
                                R.string.printer_trouble_cause_bt_off
                            PrinterStatusTracker.Cause.BLUETOOTH_PERMISSION ->
                                R.string.printer_trouble_cause_bt_permission
                            PrinterStatusTracker.Cause.BLUETOOTH_NOT_PAIRED ->
                                R.string.printer_trouble_cause_bt_not_paired
                        }
                        Text(
                            stringResource(causeRes),
                            color = errorDark,
                            fontSize = FontSize.caption,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // For example, two printers with 1 and 2 waiting jobs give waiting = 3, and
                    // that count both picks the plural form and fills in the number. At zero a
                    // separate, non-plural string is used instead.
                    val detail = if (waiting > 0) {
                        pluralStringResource(
                            R.plurals.printer_trouble_waiting, waiting, waiting,
                        )
                    } else {
                        stringResource(R.string.printer_trouble_no_waiting)
                    }
                    Text(detail, color = errorDark, fontSize = FontSize.caption)
                }
            }
        }

        // A width of exactly 560.dp or more picks the row layout.
        if (maxWidth < StackBelow) {
            // Narrow: stack the button full-width beneath the message.
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                message(Modifier.fillMaxWidth())
                fixButton(Modifier.fillMaxWidth())
            }
        } else {
            Row(
                modifier = Modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                // The weighted message is measured after the unweighted button, so a long title
                // wraps instead of pushing the button out of the row.
                message(Modifier.weight(1f))
                fixButton(Modifier)
            }
        }
    }
}

/** Below this width the message and its button are stacked instead of sharing a row. */
private val StackBelow = 560.dp
