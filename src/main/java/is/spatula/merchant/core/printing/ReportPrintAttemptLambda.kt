package `is`.spatula.merchant.core.printing

import android.util.Log
import `is`.spatula.merchant.core.network.models.PrinterReportRequest
import `is`.spatula.merchant.core.network.safeApiCallSimple
import kotlinx.coroutines.CoroutineScope

/**
 * Sends one print outcome for printerId to the API.
 */
internal class ReportPrintAttemptLambda(
    private val printerId: String,
    private val printer: EscPosPrinter,
    private val succeeded: Boolean,
    private val error: String?
) {
    suspend fun invoke(scope: CoroutineScope) {
        // Best-effort: a failed report is only logged.
        try {
            safeApiCallSimple {
                // The error text is capped at 500 characters; a null error is sent as null.
                printer.api.reportPrintAttempt(
                    printerId,
                    PrinterReportRequest(succeeded, error?.take(500)),
                )
            }
        } catch (e: Exception) {
            Log.d("EscPosPrinter", "Print-attempt report failed for printer $printerId: ${e.message}")
        }
    }
}
