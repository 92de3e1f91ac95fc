package `is`.spatula.merchant.feature.main

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.printing.PrinterStatusTracker

import kotlinx.coroutines.flow.FlowCollector

/**
 * Reconnected-printer snackbar collector for [MainScreen]. For each
 * [PrinterStatusTracker.Reconnected] event it shows a short confirmation
 * snackbar naming the printer.
 */
internal class MainScreenReconnectedCollector(
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
) : FlowCollector<PrinterStatusTracker.Reconnected> {
    override suspend fun emit(value: PrinterStatusTracker.Reconnected) {
        // This suspends until the snackbar goes away, so several reconnect events are shown one
        // after another.
        snackbarHostState.showSnackbar(
            message = context.getString(
                R.string.printer_reconnected_snackbar,
                value.printerName,
            ),
        )
    }
}
