package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PrintDisabled
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.PrinterDto
import `is`.spatula.merchant.core.printing.PrinterStatusTracker
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.error
import `is`.spatula.merchant.ui.theme.errorDark
import `is`.spatula.merchant.ui.theme.errorLight
import `is`.spatula.merchant.ui.theme.warningLight
import `is`.spatula.merchant.ui.theme.warningStrong

/**
 * A horizontally scrolling strip of problem chips: one for printer troubles and one for order
 * alerts that are off or unsupported. Each chip is rendered only while its problem exists, and
 * the strip renders nothing when there is no problem at all.
 *
 * The printer chip and the alerts-off chip use the error tone; the alerts-unsupported chip uses
 * the warning tone.
 */
@Composable
fun ProblemStrip(
    problem: OrderAlertsProblem?,
    loading: Boolean,
    onFixAlerts: () -> Unit,
    onUnsupportedAlerts: () -> Unit,
    printerTroubles: List<PrinterStatusTracker.Trouble>,
    onFixPrinter: (PrinterDto) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The chip's click target is always the first troubled printer, while its label and title use
    // the whole list's size. An empty list gives null here.
    val trouble = printerTroubles.firstOrNull()
    // Return before building the Row, so no vertical padding or empty scroll area is left behind
    // when there is nothing to show.
    if (problem == null && trouble == null) return

    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(vertical = Spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (trouble != null) {
            ProblemChip(
                vector = Icons.Default.PrintDisabled,
                text = pluralStringResource(R.plurals.problem_chip_printer, printerTroubles.size, printerTroubles.size),
                // the title names the printer when only one is in trouble, otherwise gives the count
                title = if (printerTroubles.size == 1) stringResource(R.string.printer_trouble_title_one, trouble.printerName)
                else stringResource(R.string.printer_trouble_title_many, printerTroubles.size),
                warning = false,
                loading = false,
                onClick = { onFixPrinter(trouble.printer) },
            )
        }
        if (problem != null) {
            // Every value other than NOT_SUPPORTED counts as alerts being off: error tone, the off
            // texts and onFixAlerts.
            val off = problem != OrderAlertsProblem.NOT_SUPPORTED
            // Only this chip reflects loading; the printer chip always passes false, so it stays
            // clickable.
            ProblemChip(
                vector = Icons.Default.NotificationsOff,
                text = stringResource(if (off) R.string.problem_chip_alerts_off else R.string.problem_chip_alerts_unsupported),
                title = stringResource(if (off) R.string.order_alerts_title else R.string.order_alerts_unsupported_title),
                warning = !off,
                loading = loading,
                onClick = if (off) onFixAlerts else onUnsupportedAlerts,
            )
        }
    }
}

/**
 * One problem as a pill-shaped chip: an icon (or a spinner while loading) and a one-line label,
 * in the warning or the error tone. The chip is clickable unless loading, and [title] is its
 * content description.
 */
@Composable
private fun ProblemChip(
    vector: ImageVector,
    text: String,
    title: String,
    warning: Boolean,
    loading: Boolean,
    onClick: () -> Unit,
) {
    // Fifty percent corners give a pill shape whatever height the chip grows to.
    val shape = RoundedCornerShape(50)
    val bg = if (warning) warningLight else errorLight
    val fg = if (warning) warningStrong else errorDark

    // heightIn, not a fixed height, so larger text can grow the chip. The ripple is off; the
    // press scale is the press feedback.
    val interaction = remember { MutableInteractionSource() }
    // Order matters. pressScale comes first, so the background, border and content scale together.
    // Padding comes after clickable, so the padded area is part of the touch target. The chip is
    // disabled while loading so taps cannot repeat during a pending fix.
    Row(
        modifier = Modifier
            .heightIn(min = 36.dp)
            .pressScale(interaction)
            .background(bg, shape)
            .border(
                width = 1.dp,
                color = (if (warning) warningStrong else error).copy(alpha = 0.45f),
                shape = shape,
            )
            .clickable(interactionSource = interaction, indication = null, enabled = !loading, onClick = onClick)
            // TalkBack announces the title for the whole chip
            .semantics { contentDescription = title }
            .padding(horizontal = Spacing.md, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = fg,
                strokeWidth = 2.dp,
            )
        } else {
            // Null, because the chip's semantics already carry the title; an icon description
            // would be announced as well.
            Icon(vector, contentDescription = null, modifier = Modifier.size(18.dp), tint = fg)
        }
        // a single ellipsized line; the row scrolls horizontally
        Text(
            text,
            fontSize = FontSize.caption,
            fontWeight = FontWeight.SemiBold,
            color = fg,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}
