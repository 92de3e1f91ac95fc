package `is`.spatula.merchant.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * Driver-shifts section of the settings screen. Reads the shifts and their
 * loading flag from the screen's UI state and hands the section a remembered
 * reference to the ViewModel's shift loader.
 */
internal class DriverShiftsContent(
    private val viewModel: SettingsViewModel,
    private val stateDelegate: State<SettingsViewModel.UiState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // remember(viewModel) keeps one loader reference across recompositions, so the section
        // receives the same callback until the ViewModel itself changes.
        DriverShiftsSection(
            driverShifts = stateDelegate.value.driverShifts,
            isLoadingDriverShifts = stateDelegate.value.isLoadingDriverShifts,
            remember(viewModel) { viewModel::loadDriverShifts },
        )
    }
}
