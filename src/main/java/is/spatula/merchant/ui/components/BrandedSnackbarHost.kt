package `is`.spatula.merchant.ui.components

import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.surfaceRaised

/** The app's snackbars: brand ink with light text and the action in the raised-surface colour. */
@Composable
fun BrandedSnackbarHost(state: SnackbarHostState, modifier: Modifier = Modifier) {
    SnackbarHost(state, modifier) { data ->
        Snackbar(
            snackbarData = data,
            shape = Radius.controlShape,
            containerColor = primary,
            contentColor = Color.White,
            actionColor = surfaceRaised,
            dismissActionContentColor = surfaceRaised,
        )
    }
}

/** A change that a snackbar offers to take back: what happened, and how to [revert] it. */
interface UndoableAction {
    val message: String

    fun revert()
}

/**
 * Shows [action]'s message with an Undo action and reverts the change only when Undo is tapped; a
 * timeout or swipe keeps it. Suspends until the snackbar closes, so queued actions show in turn.
 */
suspend fun SnackbarHostState.showUndoable(action: UndoableAction) {
    if (showSnackbar(message = action.message, actionLabel = "Undo") == SnackbarResult.ActionPerformed) {
        action.revert()
    }
}
