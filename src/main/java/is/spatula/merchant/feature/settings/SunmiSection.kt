/*
 * Shows the card for adding a Sunmi device's built-in printer, with a model hint and paper width
 * from SunmiDeviceDetector, the saving flag, and addSunmiInternalPrinter as the add action.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import `is`.spatula.merchant.core.printing.SunmiDeviceDetector

/**
 * Sunmi device: one-tap path to add the built-in printer.
 */
internal class SunmiSection(
    private val viewModel: SettingsViewModel,
    private val state: State<SettingsViewModel.UiState>,
) {
    @Composable
    operator fun invoke() {
        // Both detector calls are remembered without keys, so they run once when this enters
        // composition, not on every recomposition.
        val hint = remember { SunmiDeviceDetector.sunmiModelHint() }
        val paperWidthMm = remember { SunmiDeviceDetector.detectPaperWidthMm() }
        val saving = state.value.isSaving
        val addInternalPrinter = remember(viewModel) {
            viewModel::addSunmiInternalPrinter
        }
        SunmiAddCard(
            modelHint = hint,
            paperWidthMm = paperWidthMm,
            saving = saving,
            onAdd = addInternalPrinter,
        )
    }
}
