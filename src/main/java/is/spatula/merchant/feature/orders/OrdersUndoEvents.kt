package `is`.spatula.merchant.feature.orders

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows each undo event from [viewModel] as a snackbar with an "Undo"
 * action. Collection runs for as long as this composable stays in the
 * composition.
 */
@Composable
internal fun OrdersUndoEvents(
    viewModel: OrdersViewModel,
    snackbarHostState: SnackbarHostState,
) {
    // Keyed on both arguments, so replacing either cancels the running collection and starts a new
    // one.
    LaunchedEffect(viewModel, snackbarHostState) {
        collectUndoEvents(viewModel, snackbarHostState)
    }
}

private class SnackbarUndoCollector internal constructor(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<OrdersViewModel.UndoEvent> {
    override suspend fun emit(event: OrdersViewModel.UndoEvent) {
        // This suspends until the snackbar closes, so the next event waits until the current one
        // is shown and dismissed.
        val result = snackbarHostState.showSnackbar(
            message = event.message,
            actionLabel = "Undo",
        )
        // Only tapping Undo reverts; a timeout or swipe keeps the change.
        if (result == SnackbarResult.ActionPerformed) {
            event.revert()
        }
    }
}

// Undo events come from a SharedFlow, so this never returns normally.
internal suspend fun collectUndoEvents(
    viewModel: OrdersViewModel,
    snackbarHostState: SnackbarHostState,
) = viewModel.undoEvents.collect(SnackbarUndoCollector(snackbarHostState))
