package `is`.spatula.merchant.feature.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import `is`.spatula.merchant.core.network.models.PrinterDto
import `is`.spatula.merchant.core.printing.PrinterStatusTracker
import `is`.spatula.merchant.ui.components.OrderAlertsBanner
import `is`.spatula.merchant.ui.components.OrderAlertsProblem
import `is`.spatula.merchant.ui.components.PrinterTroubleBanner
import `is`.spatula.merchant.ui.components.ProblemStrip

/**
 * The orders-pane header: store name and open/closed/paused state with its controls,
 * plus the problem strips — [ProblemStrip] on phones, [OrderAlertsBanner] + [PrinterTroubleBanner] on tablets
 * — and the wiring that opens the pause/close/status sheets, the health sheet, and the printer fix flow.
 */
@Composable
internal fun ColumnScope.OrdersHeader(
    viewModel: MainViewModel,
    useSplitShell: Boolean,
    orderAlertsProblem: OrderAlertsProblem?,
    fixOrderAlerts: () -> Unit,
    problemBanners: @Composable ColumnScope.() -> Unit,
    uiState: State<MainViewModel.UiState>,
    showPauseModal: MutableState<Boolean>,
    showCloseConfirm: MutableState<Boolean>,
    showStatusChoice: MutableState<Boolean>,
    unsupportedDismissed: MutableState<Boolean>,
    isEnablingPush: State<Boolean>,
    printersDown: State<Map<String, PrinterStatusTracker.Trouble>>,
    fixingPrinter: MutableState<PrinterDto?>,
    showHealth: MutableState<Boolean>,
) {
    // Shown as paused only when a pause end time is set and the store is not closed until opening,
    // so those two states never both show. When closedNow is true the control resumes the store
    // directly; otherwise it asks for confirmation first.
    OrdersPaneHeader(
        storeName = uiState.value.storeName,
        acceptingOrders = uiState.value.isAcceptingOrders,
        isCurrentlyOpen = uiState.value.isCurrentlyOpen,
        isPaused = uiState.value.isPaused && uiState.value.pauseUntil != null && !uiState.value.closedUntilOpening,
        isUpdating = uiState.value.isUpdating,
        onShowPause = { showPauseModal.value = true },
        onResume = viewModel::resumeStore,
        onCloseConfirm = { closedNow -> if (closedNow) viewModel.resumeStore() else showCloseConfirm.value = true },
        onShowStatus = { showStatusChoice.value = true },
        onSendTest = viewModel::sendTestOrder,
    )

    // Order-alert and printer problems:
    //  • tablet (split shell): the actionable OrderAlertsBanner plus the printers-down banner.
    //  • phone: the compact ProblemStrip, all problems in one row, with a link to the health sheet.
    if (useSplitShell) {
        // Nothing is drawn when there is no problem; dismissing only sets unsupportedDismissed.
        orderAlertsProblem?.let { problem ->
            OrderAlertsBanner(
                problem = problem,
                isWorking = isEnablingPush.value,
                onFix = fixOrderAlerts,
                onDismiss = { unsupportedDismissed.value = true },
            )
        }
        // Animates out once the map is empty, meaning no printer is reported down.
        AnimatedVisibility(visible = printersDown.value.isNotEmpty()) {
            PrinterTroubleBanner(printersDown.value.values.sortedBy { it.sinceMs }, onFix = { p -> fixingPrinter.value = p })
        }
    } else {
        // Printers are sorted by name so the strip keeps a stable order whatever order the map
        // yields.
        ProblemStrip(
            problem = orderAlertsProblem,
            loading = isEnablingPush.value,
            onFixAlerts = fixOrderAlerts,
            onUnsupportedAlerts = { showHealth.value = true },
            printerTroubles = printersDown.value.values.sortedBy { it.printer.name },
            onFixPrinter = { p -> fixingPrinter.value = p },
        )
    }

    // Extra banners always come after the alert and printer problems, on both layouts.
    problemBanners()
}
