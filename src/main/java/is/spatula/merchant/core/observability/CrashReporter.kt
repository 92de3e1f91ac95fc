package `is`.spatula.merchant.core.observability

import io.sentry.Sentry
import io.sentry.SentryLevel

/**
 * Crash and failure reports, sent through Sentry (initialised by the Application). Each report
 * carries the paired store so reports can be matched to a merchant.
 */
object CrashReporter {

    fun setStore(storeId: String?, storeName: String?) {
        Sentry.configureScope { scope ->
            scope.setTag("store_id", storeId ?: "unpaired")
            if (storeName != null) scope.setTag("store_name", storeName) else scope.removeTag("store_name")
        }
    }

    /** The trace the uncaught-exception handler saved before the previous run died. */
    fun reportSavedCrash(trace: String) {
        Sentry.captureMessage("Saved crash from previous run:\n$trace", SentryLevel.FATAL)
    }

    /** A response body that did not match its model: the app shows an error, the team needs to know. */
    fun reportApiDecodeFailure(e: Exception) {
        Sentry.captureException(e)
    }
}
