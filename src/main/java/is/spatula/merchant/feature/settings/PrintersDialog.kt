/*
 * Shows a wide modal dialog for managing printers, while SettingsViewModel holds the data and
 * carries out every action. The composable collects four view-model flows. It passes their values,
 * along with the view model's method references, into PrintersSection. Around that section it
 * shows a Done button, an error banner and a snackbar for print-status messages. Opening the
 * dialog asks for one receipt-design refresh. Each new print status is shown once and then
 * cleared, so this code only displays state and forwards user actions.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.navigation.compose.hiltViewModel
import `is`.spatula.merchant.ui.components.BrandedSnackbarHost
import `is`.spatula.merchant.ui.components.ProblemBanner
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.surface

/**
 * The hiltViewModel default gets the view model from the current ViewModelStoreOwner, so callers
 * normally pass only onDismiss.
 */
@Composable
fun PrintersDialog(
    onDismiss: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    // Each collectAsState recomposes the dialog on every emission, so the printer list, the error
    // and the print status stay current without manual refresh calls.
    val state by viewModel.uiState.collectAsState()
    val prepModes by viewModel.prepModes.collectAsState()
    val prepHideSizes by viewModel.prepHideSizes.collectAsState()
    val receiptTextModes by viewModel.receiptTextModeIds.collectAsState()

    val snackbarHost = remember { SnackbarHostState() }
    // Keyed on Unit, so the refresh runs once each time the dialog enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.refreshReceiptDesign() }

    // showSnackbar suspends until the message times out or is dismissed, and only then is
    // clearPrintStatus called. If printStatus changes while a message is up, this coroutine is
    // cancelled and restarted with the new value, so the earlier clear call never runs.
    LaunchedEffect(state.printStatus) {
        state.printStatus?.let {
            snackbarHost.showSnackbar(it)
            viewModel.clearPrintStatus()
        }
    }

    // Turning off the platform default width lets the Surface's own width limits below decide how
    // wide the dialog is.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // maxHeight caps the surface at 90% of the space the dialog offers.
        BoxWithConstraints {
            val containerShape = RoundedCornerShape(16.dp)
            // The width is 92% of what is available, capped at 720dp. On a 1000dp-wide screen,
            // 920dp is capped to 720dp; on a 400dp screen the dialog is 368dp wide.
            Surface(
                modifier = Modifier
                    .widthIn(max = 720.dp)
                    .fillMaxWidth(0.92f)
                    .heightIn(max = maxHeight * 0.9f),
                shape = containerShape,
                color = surface,
            ) {
                Box(contentAlignment = Alignment.TopStart) {
                    Column(
                        modifier = Modifier
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The weighted Spacer takes the free width of the row, which pushes
                            // the Done button to the end.
                            Spacer(modifier = Modifier.weight(1f))
                            Button(
                                onClick = onDismiss,
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = primary,
                                    contentColor = Color.White,
                                ),
                            ) {
                                // The icon has no content description because the Done text
                                // already labels the button.
                                Icon(Icons.Default.Check, contentDescription = null)
                                Spacer(modifier = Modifier.size(8.dp))
                                Text("Done")
                            }
                        }
                        state.error?.let {
                            ProblemBanner(title = it, onDismiss = viewModel::clearError)
                        }
                        // weight with fill = false lets the scrolling list use only the height
                        // left inside the capped surface. This keeps the Done row and the snackbar
                        // host on screen, and a short list still shrinks to its content.
                        Column(
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // showSunmi is always true here, so this dialog always offers the
                            // option to add the Sunmi internal printer.
                            PrintersSection(
                                printers = state.printers,
                                templates = state.templates,
                                isSaving = state.isSaving,
                                testingPrinterId = state.testingPrinterId,
                                prepModes = prepModes,
                                onSetPrepMode = viewModel::setPrinterPrepMode,
                                prepHideSizes = prepHideSizes,
                                onSetPrepHideSizes = viewModel::setPrinterPrepHideSizes,
                                receiptTextModeIds = receiptTextModes,
                                onSetReceiptTextMode = viewModel::setReceiptTextMode,
                                onAddPrinter = viewModel::addPrinter,
                                onUpdatePrinterOptions = viewModel::updatePrinterOptions,
                                onUpdatePrinter = viewModel::updatePrinter,
                                onRemovePrinter = viewModel::removePrinter,
                                onToggleAutoPrint = viewModel::togglePrinterAutoPrint,
                                onTestPrint = viewModel::testPrint,
                                showSunmi = true,
                                onAddSunmiInternal = viewModel::addSunmiInternalPrinter,
                            )
                        }
                        // The host sits inside the dialog's own window, so print-status snackbars
                        // appear above the dialog instead of behind it.
                        BrandedSnackbarHost(
                            state = snackbarHost,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }
}
