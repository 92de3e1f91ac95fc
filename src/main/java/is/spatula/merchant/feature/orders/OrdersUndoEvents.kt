package `is`.spatula.merchant.feature.orders

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import `is`.spatula.merchant.ui.components.showUndoable
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collectLatest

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

private class SnackbarUndoCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<OrdersViewModel.UndoEvent> {
    override suspend fun emit(event: OrdersViewModel.UndoEvent) {
        // Only tapping Undo reverts; a timeout or swipe keeps the change.
        snackbarHostState.showUndoable(event)
    }
}

// Undo events come from a SharedFlow, so this never returns normally. A newer event replaces
// the snackbar on screen, so Undo always takes back the last move.
internal suspend fun collectUndoEvents(
    viewModel: OrdersViewModel,
    snackbarHostState: SnackbarHostState,
) = viewModel.undoEvents.collectLatest(SnackbarUndoCollector(snackbarHostState)::emit)
