/*
 * Keeps the broadcast alive with goAsync, then on an IO coroutine fetches the EOD report, printer
 * list and store from the API one after another and prints the report to each active printer. A
 * missing store name falls back to a string resource. Exceptions are logged, and the pending
 * result is finished in every case.
 */
package `is`.spatula.merchant.core.scheduling

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.di.api
import `is`.spatula.merchant.core.di.escPosPrinter
import `is`.spatula.merchant.core.network.safeApiCallSimple
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Receives the EOD auto-print alarm, fetches the report and prints it
 * on every active printer.
 */
class EodAutoPrintReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "Alarm fired — printing EOD")

        val appContext = context.applicationContext
        // The pending result must be finished once the work ends, which the finally block ensures
        // on success, skip or exception.
        val pendingResult = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val api = appContext.api
                val escPos = appContext.escPosPrinter

                val reportResp = safeApiCallSimple { api.getEodReport() }
                val printersResp = safeApiCallSimple { api.getPrinters() }
                val storeResp = safeApiCallSimple { api.getStore() }

                val report = reportResp.data
                // If the printers call returns no data, printers stays null, and the check below
                // treats that like an empty list.
                val printers = printersResp.data?.filter { it.isActive }
                val storeName = storeResp.data?.name
                    ?: appContext.getString(R.string.settings_store_fallback)

                if (report != null && !printers.isNullOrEmpty()) {
                    for (printer in printers) {
                        // A failed print result is only logged and does not stop the loop from
                        // trying the remaining printers.
                        val result = escPos.printEodReport(printer, report, storeName)
                        Log.d(TAG, "EOD print to ${printer.name}: success=${result.isSuccess}")
                    }
                } else {
                    Log.w(TAG, "Skipping auto-print — report=${report != null} printers=${printers?.size ?: 0}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Auto-print failed: ${e.message}")
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        private const val ACTION = "is.spatula.merchant.EOD_AUTO_PRINT"

        /**
         * Setting the package limits delivery of this action to receivers inside this app.
         */
        fun intent(context: Context): Intent =
            Intent(ACTION).setPackage(context.packageName)

        private const val TAG = "EodAutoPrint"
    }
}
