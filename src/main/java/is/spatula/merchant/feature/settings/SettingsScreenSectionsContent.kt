/*
 * Renders the printer-management part of the settings screen by reading the view model's UI state
 * plus three separately collected flows and passing them to PrintersSection. Data flows down as
 * plain values, and each user action flows back into SettingsViewModel through method references.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

@Composable
internal fun SettingsScreenSectionsContent(
    viewModel: SettingsViewModel,
    uiState: State<SettingsViewModel.UiState>,
) {
                // Reading uiState.value during composition makes this function recompose whenever
                // that State changes.
                val printers = uiState.value.printers
                val templates = uiState.value.templates
                val isSaving = uiState.value.isSaving
                val testingPrinterId = uiState.value.testingPrinterId
                // These three settings are held outside UiState, so each is collected on its own.
                // Since collectAsState is called with no initial value, each must be a StateFlow,
                // and a change to any of them triggers recomposition.
                val prepModes by viewModel.prepModes.collectAsState()
                val prepHideSizes by viewModel.prepHideSizes.collectAsState()
                val receiptTextModeIds by viewModel.receiptTextModeIds.collectAsState()

                // Printer management
                PrintersSection(
                    printers = printers,
                    templates = templates,
                    isSaving = isSaving,
                    testingPrinterId = testingPrinterId,
                    prepModes = prepModes,
                    onSetPrepMode = viewModel::setPrinterPrepMode,
                    prepHideSizes = prepHideSizes,
                    onSetPrepHideSizes = viewModel::setPrinterPrepHideSizes,
                    receiptTextModeIds = receiptTextModeIds,
                    onSetReceiptTextMode = viewModel::setReceiptTextMode,
                    onAddPrinter = viewModel::addPrinter,
                    onUpdatePrinterOptions = viewModel::updatePrinterOptions,
                    onUpdatePrinter = viewModel::updatePrinter,
                    onRemovePrinter = viewModel::removePrinter,
                    onToggleAutoPrint = viewModel::togglePrinterAutoPrint,
                    onTestPrint = viewModel::testPrint,
                    onAddSunmiInternal = viewModel::addSunmiInternalPrinter,
                )
}
