/*
 * Bridges the pause-store sheet to the main view model: the current UI state supplies the sheet's
 * submitting flag and which of pickup, delivery and dine-in are enabled, and the sheet's pause
 * choice goes back to the view model.
 */
package `is`.spatula.merchant.feature.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import `is`.spatula.merchant.ui.components.EnabledServices
import `is`.spatula.merchant.ui.components.PauseStoreContent

/**
 * Thin wrapper around [PauseStoreContent] that forwards the sheet's
 * [onPause] callback to [MainViewModel.pauseStore] and then dismisses
 * the status sheet.
 */
@Composable
internal fun MainScreenPauseStoreContent(
    closingTimeToday: String?,
    viewModel: MainViewModel,
    uiState: State<MainViewModel.UiState>,
    dismissStatusSheet: () -> Unit
) {
    // Reading uiState.value here ties this call to state changes, so the sheet's submitting flag
    // and service toggles follow each update.
    PauseStoreContent(
        isSubmitting = uiState.value.isUpdating,
        closingTime = closingTimeToday,
        services = EnabledServices(
            pickup = uiState.value.pickupEnabled,
            delivery = uiState.value.deliveryEnabled,
            dineIn = uiState.value.dineInEnabled
        ),
        onPause = remember(viewModel) {
            { pauseUntilIso: String, reason: String?, disabledServices: List<String>? ->
                viewModel.pauseStore(pauseUntilIso, reason, disabledServices)
                // Runs right after the pause request is handed over, so the sheet closes without
                // waiting for or checking the outcome.
                dismissStatusSheet()
            }
        }
    )
}
