/*
 * Shows each undo event from the view model as an undoable snackbar, suspending while collection
 * runs.
 */
package `is`.spatula.merchant.feature.orderdetail

import androidx.compose.material3.SnackbarHostState
import `is`.spatula.merchant.ui.components.showUndoable

internal suspend fun collectUndoEvents(viewModel: OrderDetailViewModel, snackbarHostState: SnackbarHostState) {
    // Events are handled one at a time: the next event is taken only after showUndoable returns.
    viewModel.undoEvents.collect { action ->
        snackbarHostState.showUndoable(action)
    }
}
