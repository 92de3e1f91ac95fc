/*
 * Builds the read-only app-info dialog from Compose pieces: the store's identity and connection,
 * health checks, printers, recent problems, and a note the operator can send. AppInfoDialog keeps
 * the note in saveable state and wraps the body in a padded, width-capped card inside
 * FitScreenDialog. It hands that note state, the other inputs, the keyboard controller and the
 * callbacks to AppInfoDialogContent, calls it, and invokes the composable it returns. The smaller
 * composables below draw the parts of the body: section headings, inset blocks, label-and-value
 * lines, printer rows, problem ages, the note counter and the send button's label.
 */
package `is`.spatula.merchant.feature.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.ui.ProblemCenter
import `is`.spatula.merchant.ui.components.FitScreenDialog
import `is`.spatula.merchant.ui.components.HealthItem
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.errorDark
import `is`.spatula.merchant.ui.theme.successInk
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import `is`.spatula.merchant.ui.theme.warningStrong

/**
 * App-info dialog: shows the store, health checks, printers and problems read-only,
 * with a note the operator can send through [onSend].
 */
@Composable
internal fun AppInfoDialog(
    storeName: String,
    storeId: String,
    isOnline: Boolean,
    checks: List<HealthItem>,
    printers: MainViewModel.AppInfoPrinters,
    problems: List<ProblemCenter.Problem>,
    helpState: MainViewModel.HelpState,
    onSend: (note: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Saveable so the note survives activity recreation.
    val note = rememberSaveable { mutableStateOf("") }
    // The current software keyboard controller can be null. It is read here and passed to the
    // body, so it never has to be looked up again further down.
    val keyboard = LocalSoftwareKeyboardController.current
    FitScreenDialog(onDismiss = onDismiss) {
        // Padding is applied before the width cap, so the gap stays outside the card. On a
        // 1000dp-wide window the card stops at 640dp, while on a narrow phone it fills the width
        // less Spacing.lg on each side.
        Surface(
            modifier = Modifier
                .padding(Spacing.lg)
                .widthIn(max = 640.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = surfaceRaised,
        ) {
            // The body scrolls on its own above its pinned footer, so the card only wraps it.
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.spacedBy(Spacing.lg),
            ) {
                // The note is passed down as its state holder rather than a value. Compose then
                // reads the note inside the body, so typing recomposes the body and not this whole
                // dialog.
                AppInfoDialogContent(
                    helpState = helpState,
                    checks = checks,
                    printers = printers,
                    problems = problems,
                    onSend = onSend,
                    noteState = note,
                    storeName = storeName,
                    storeId = storeId,
                    isOnline = isOnline,
                    keyboard = keyboard,
                    onDismiss = onDismiss,
                )()
            }
        }
    }
}

/**
 * A bold section heading. It has more space above than below, so it sits closer to the block it
 * introduces than to the one before it.
 */
@Composable
internal fun Section(title: String) {
    Text(
        title,
        color = textPrimary,
        fontSize = FontSize.emphasis,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = Spacing.lg, bottom = Spacing.sm),
    )
}

/** A grouped block of label → value lines on an inset background. */
@Composable
internal fun InfoBlock(content: @Composable () -> Unit) {
    // Clip comes before background so the inset colour follows the 12dp rounded corners. Padding
    // comes last so the content sits inside the coloured area.
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(surfaceInset)
                .padding(Spacing.md),
    ) {
        content()
    }
}

@Composable
private fun InfoLine(
    label: String,
    value: String,
    valueColor: Color = textPrimary,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.md)) {
        // The label's width is held between 110dp and 160dp, so values in a block line up while
        // labels stay short.
        Text(
            label,
            color = textSecondary,
            fontSize = FontSize.body,
            modifier = Modifier.widthIn(min = 110.dp, max = 160.dp),
        )
        // Weight 1f gives the value all the width the label leaves, so long values wrap inside the
        // row instead of pushing past its edge.
        Text(
            value,
            color = valueColor,
            fontSize = FontSize.body,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun PrinterLine(row: MainViewModel.PrinterRow) {
    // This when has no else branch, so adding a printer kind without a matching branch here stops
    // compilation.
    val kind =
        when (row.kind) {
            MainViewModel.PrinterKind.WIFI -> stringResource(R.string.app_info_printer_wifi)
            MainViewModel.PrinterKind.BLUETOOTH -> stringResource(R.string.app_info_printer_bluetooth)
            MainViewModel.PrinterKind.USB -> stringResource(R.string.app_info_printer_usb)
            MainViewModel.PrinterKind.BUILT_IN -> stringResource(R.string.app_info_printer_built_in)
        }
    // Each state becomes a text and a colour, and both are used below. For NOT_PRINTING, waiting
    // serves as the plural quantity and as the number shown: waiting = 3 picks the plural form for
    // 3 and puts 3 into it.
    val (stateText, stateColor) =
        when (row.state) {
            MainViewModel.PrinterState.OK -> stringResource(R.string.app_info_printer_ok) to successInk
            MainViewModel.PrinterState.NOT_PRINTING ->
                pluralStringResource(
                    R.plurals.app_info_printer_down,
                    row.waiting,
                    row.waiting,
                ) to errorDark
            MainViewModel.PrinterState.SWITCHED_OFF -> stringResource(R.string.app_info_printer_off) to warningStrong
        }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        // A 10dp dot in the state colour, matching the state text at the end of the row.
        Box(Modifier.size(10.dp).clip(CircleShape).background(stateColor))
        Column(modifier = Modifier.weight(1f)) {
            Text(row.name, color = textPrimary, fontSize = FontSize.label, fontWeight = FontWeight.SemiBold)
            // listOfNotNull drops a null address. Such a printer shows only its kind, with no
            // trailing separator.
            Text(
                listOfNotNull(kind, row.address).joinToString(" · "),
                color = textSecondary,
                fontSize = FontSize.caption,
            )
        }
        Text(stateText, color = stateColor, fontSize = FontSize.body, fontWeight = FontWeight.SemiBold)
    }
}

/** Which tablet this is: the store's name and id, and whether it is online now. */
@Composable
internal fun AppInfoStoreBlock(name: String, id: String, isOnline: Boolean) {
    InfoLine(stringResource(R.string.app_info_store_name), name)
    InfoLine(stringResource(R.string.app_info_store_id), id)
    // Only the connection value is coloured: success ink when online, the error colour when
    // offline.
    InfoLine(
        stringResource(R.string.app_info_connection),
        stringResource(if (isOnline) R.string.app_info_online else R.string.app_info_offline),
        valueColor = if (isOnline) successInk else errorDark,
    )
}

/** One line per printer, dividers between them. */
@Composable
internal fun AppInfoPrintersBlock(printers: MainViewModel.AppInfoPrinters.Loaded) {
    // Takes only the Loaded case of AppInfoPrinters and draws one PrinterLine per row, in list
    // order.
    printers.rows.forEach { PrinterLine(it) }
}

/** The recent problems, newest first, each with how long ago it happened as of [now]. */
@Composable
internal fun AppInfoProblemsBlock(problems: List<ProblemCenter.Problem>, now: Long) {
    // The sorted copy puts the latest timestamp first. Minutes are rounded down: now − at =
    // 150_000 ms gives 2. coerceAtLeast(0) turns a timestamp later than now into 0 rather than a
    // negative age.
    problems.sortedByDescending { it.at }.forEach { problem ->
        val minutes = ((now - problem.at) / 60_000).toInt().coerceAtLeast(0)
        // A problem whose detail is null shows just its title, without the dash separator.
        InfoLine(
            pluralStringResource(R.plurals.app_info_problem_age, minutes, minutes),
            listOfNotNull(problem.title, problem.detail).joinToString(" — "),
        )
    }
}

/** The note's length against its 500-character cap. */
@Composable
internal fun AppInfoNoteSupport(note: MutableState<String>) {
    // note.value is read inside this function, so on each keystroke only this counter has to
    // recompose. The count is the string's length in UTF-16 units.
    Text(stringResource(R.string.app_info_note_count, note.value.length), color = textSecondary, fontSize = FontSize.caption)
}

/** The send button's label: sending while the report is out, else send. */
@Composable
internal fun AppInfoSendLabel(helpState: MainViewModel.HelpState) {
    // Only HelpState.Sending shows the sending label. Every other help state shows the plain send
    // label.
    Text(
        stringResource(if (helpState == MainViewModel.HelpState.Sending) R.string.app_info_sending else R.string.app_info_send),
        fontWeight = FontWeight.SemiBold,
    )
}
