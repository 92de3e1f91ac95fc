package `is`.spatula.merchant.feature.main

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.printing.PrintRetryQueue

import kotlinx.coroutines.flow.FlowCollector

/**
 * Print-retry event collector for [MainScreen].
 *
 * On [PrintRetryQueue.RetryEvent.Succeeded] surfaces a snackbar to
 * the operator. On [PrintRetryQueue.RetryEvent.GaveUp] reports the issue
 * via [MainViewModel.reportProblem] — unless a printer is currently
 * flagged as down in [MainViewModel.printersDown].
 */
internal class MainScreenPrintRetryCollector(
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
    private val viewModel: MainViewModel,
) : FlowCollector<PrintRetryQueue.RetryEvent> {
    override suspend fun emit(value: PrintRetryQueue.RetryEvent) {
        when (value) {
            is PrintRetryQueue.RetryEvent.Succeeded -> {
                // showSnackbar suspends until this snackbar is dismissed, so the next retry event
                // is not handled until then.
                snackbarHostState.showSnackbar(
                    context.getString(
                        R.string.print_retry_success,
                        value.orderNumber,
                        value.attempts,
                    ),
                )
            }
            is PrintRetryQueue.RetryEvent.GaveUp -> {
                // Skip the problem report when a printer is already
                // flagged as down.
                if (viewModel.printersDown.value.isEmpty()) {
                    // printersDown is read once, when the event arrives. If a printer is down, the
                    // report is dropped rather than deferred, and no snackbar is shown either.
                    viewModel.reportProblem(
                        title = context.getString(
                            R.string.problem_print_gave_up_title,
                            value.orderNumber,
                        ),
                        detail = context.getString(R.string.problem_print_gave_up_detail),
                    )
                }
            }
        }
    }
}
