package `is`.spatula.merchant.core.notifications

import android.content.Context
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import `is`.spatula.merchant.core.di.deviceAuth

/**
 * Observes the whole process (ProcessLifecycleOwner): when the app leaves the screen on a paired
 * device it starts [ForegroundAlertService] so pushes keep alerting, and stops it on return.
 */
class BackgroundAlertObserver(private val context: Context) : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        context.stopService(ForegroundAlertService.intent(context))
    }

    override fun onStop(owner: LifecycleOwner) {
        if (!context.deviceAuth.isPaired) return
        // Android 12+ refuses a foreground-service start from the background unless the app is
        // exempt from battery optimisation; then the app simply runs without it.
        try {
            ContextCompat.startForegroundService(context, ForegroundAlertService.intent(context))
        } catch (e: Exception) {
            Log.w("BackgroundAlert", "Foreground alert service not started: ${e.message}")
        }
    }
}
