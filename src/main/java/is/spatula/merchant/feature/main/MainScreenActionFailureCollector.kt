package `is`.spatula.merchant.feature.main

import android.content.Context

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.ui.ActionFailures

import kotlinx.coroutines.flow.FlowCollector

/**
 * Snackbar collector for mutation failures reported through [ActionFailures].
 *
 * Each failure renders an indefinite snackbar with a Retry action when a
 * retry closure is available, and the closure is only invoked if the
 * operator taps it.
 */
internal class MainScreenActionFailureCollector(
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
) : FlowCollector<ActionFailures.Failure> {
    override suspend fun emit(value: ActionFailures.Failure) {
        // An indefinite duration keeps emit suspended until the operator taps Retry or the dismiss
        // action, so later failures wait their turn.
        val result = snackbarHostState.showSnackbar(
            message = value.message,
            actionLabel = if (value.retry != null) context.getString(R.string.action_retry) else null,
            withDismissAction = true,
            duration = SnackbarDuration.Indefinite,
        )
        // With no retry closure there is no action label, so only dismissal is possible and
        // nothing is invoked.
        if (result == SnackbarResult.ActionPerformed) {
            value.retry?.invoke()
        }
    }
}
