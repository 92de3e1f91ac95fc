/*
 * Renders the printers section of the settings screen as content for a ColumnScope. It shows
 * either an empty-state note or one PrinterRow per printer, then a USB diagnostics link when the
 * device supports USB host. Per-printer settings arrive as maps and sets keyed by printer id, and
 * the caller's callbacks take that id. Each row gets closures with its own id already bound, so
 * the row passes back only the new value. Pressing edit writes the printer into the shared
 * editingPrinter state, which the caller reads.
 */
package `is`.spatula.merchant.feature.settings

import android.content.pm.PackageManager
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.PrinterDto
import `is`.spatula.merchant.core.preferences.PrepDocketPreferences
import `is`.spatula.merchant.ui.theme.borderLight
import `is`.spatula.merchant.ui.theme.textTertiary

/**
 * Implements the composable function type so an instance can be passed wherever a ColumnScope
 * content lambda is expected. The scope parameter is not used in the body.
 */
internal class PrintersSectionContent(
    private val printers: List<PrinterDto>,
    private val isSaving: Boolean,
    private val testingPrinterId: String?,
    private val prepModes: Map<String, PrepDocketPreferences.Mode>,
    private val onSetPrepMode: (String, PrepDocketPreferences.Mode) -> Unit,
    private val prepHideSizes: Set<String>,
    private val onSetPrepHideSizes: (String, Boolean) -> Unit,
    private val textModeIds: Set<String>,
    private val onSetTextMode: (String, Boolean) -> Unit,
    private val onToggleAutoPrint: (String, Boolean) -> Unit,
    private val onRemovePrinter: (String) -> Unit,
    private val onTestPrint: (PrinterDto) -> Unit,
    private val onUpdatePrinterOptions: (String, Int?, Boolean?, Boolean?) -> Unit,
    private val editingPrinter: MutableState<PrinterDto?>,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override operator fun invoke(scope: ColumnScope) {
        // No printers: muted note. Otherwise a list of rows separated by dividers.
        if (printers.isEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.settings_printers_none),
                style = MaterialTheme.typography.bodyMedium,
                color = textTertiary,
            )
        } else {
            Spacer(modifier = Modifier.height(8.dp))
            // The index is needed only to decide whether a divider follows this row.
            printers.forEachIndexed { index, printer ->
                PrinterRow(
                    printer = printer,
                    isSaving = isSaving,
                    isTestingThis = testingPrinterId == printer.id,
                    prepMode = prepModes[printer.id] ?: PrepDocketPreferences.Mode.OFF,
                    onSetPrepMode = { onSetPrepMode(printer.id, it) },
                    prepHideSizeStickers = printer.id in prepHideSizes,
                    onSetPrepHideSizes = { onSetPrepHideSizes(printer.id, it) },
                    textMode = printer.id in textModeIds,
                    onSetTextMode = { onSetTextMode(printer.id, it) },
                    onToggleAutoPrint = { onToggleAutoPrint(printer.id, it) },
                    onRemove = { onRemovePrinter(printer.id) },
                    onTestPrint = { onTestPrint(printer) },
                    onEdit = { editingPrinter.value = printer },
                    onUpdateOptions = { copies, receipt, kitchen -> onUpdatePrinterOptions(printer.id, copies, receipt, kitchen) },
                )
                // Places dividers only between rows. With three printers, rows 0 and 1 get a
                // divider and row 2 does not.
                if (index < printers.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 4.dp),
                        color = borderLight,
                    )
                }
            }
        }

        // Diagnostics: gated on the platform advertising USB host.
        // Tapping the link opens a dialog.
        val ctx = LocalContext.current
        // Without keys, the feature check runs once for this call site and is reused on every
        // recomposition.
        val hasUsbHost = remember {
            ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)
        }
        if (hasUsbHost) {
            // The dialog's open flag lives only while this section stays in composition. Leaving
            // and returning resets it to closed.
            val showDiagnostics = remember { mutableStateOf(false) }
            TextButton(
                onClick = { showDiagnostics.value = true },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.printer_diagnostics_link)) }
            if (showDiagnostics.value) {
                // Dismissing clears the flag, which removes the dialog on the next recomposition.
                UsbDiagnosticsDialog(onDismiss = { showDiagnostics.value = false })
            }
        }
    }
}
