/*
 * Sets up process-wide services when the application starts: crash reporting, a fallback crash
 * recorder, notification channels, the end-of-day print schedule, a background alert observer and
 * feature-flag refresh. Each step in onCreate sits in its own try/catch, so a failure is logged
 * and the later steps still run. The crash handler wraps whichever default handler is installed
 * when it runs, which is Sentry's if its init succeeded, and forwards to it. The Hilt-generated
 * base class injects featureFlags during super.onCreate(), so it is ready by the last step.
 */
package `is`.spatula.merchant

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.util.Log

import dagger.hilt.android.HiltAndroidApp

import io.sentry.android.core.SentryAndroid

import `is`.spatula.merchant.core.flags.FeatureFlagsRepository

import javax.inject.Inject

@HiltAndroidApp(Application::class)
class SpatulaMerchantApp : Hilt_SpatulaMerchantApp() {

    companion object {
        private const val TAG = "SpatulaMerchant"
        /**
         * Public so code that posts notifications uses the same IDs; a post to an ID not
         * registered in createNotificationChannels has no channel.
         */
        const val CHANNEL_ORDER_ALERTS = "order_alerts"
        const val CHANNEL_COURIER_UPDATES = "courier_updates"
        const val CHANNEL_CHAT_MESSAGES = "chat_messages"
    }

    /**
     * Used in onCreate and again on every foreground start through the lifecycle observer.
     */
    @Inject lateinit var featureFlags: FeatureFlagsRepository

    override fun onCreate() {
        super.onCreate()

        // Initialize Sentry for crash reporting
        try {
            SentryAndroid.init(this) { options ->
                options.dsn = "https://examplePublicKey@o0.ingest.us.sentry.io/0"
                options.environment = "production"
                options.release = "is.spatula.merchant@1.0.0-alpha.242+242"
                // Sentry's uncaught-exception handler becomes the default here, so the handler
                // installed below chains to it.
                options.isEnableUncaughtExceptionHandler = true
                // A rate of 0.0 sends no performance traces; errors are still reported.
                options.tracesSampleRate = 0.0
                options.setDiagnosticLevel(io.sentry.SentryLevel.WARNING)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Sentry init failed", e)
        }

        // Install global crash handler
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is captured first so crashes still reach Sentry and the platform's
        // own handling after the local record is written.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                Log.e(TAG, "UNCAUGHT EXCEPTION", throwable)
                // commit() is used below instead of apply() so the write finishes synchronously
                // before the process is torn down.
                val stackTrace = Log.getStackTraceString(throwable)
                // Keep the last crash in SharedPreferences
                getSharedPreferences("crash_log", MODE_PRIVATE).edit()
                    .putString("last_crash", stackTrace)
                    .putLong("last_crash_time", System.currentTimeMillis())
                    .commit()
            } catch (e: Exception) {}
            // With no previous handler, nothing further runs after the local record.
            defaultHandler?.uncaughtException(thread, throwable)
        }

        // Create notification channels
        try {
            createNotificationChannels()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create notification channels", e)
        }

        // Reschedule EOD auto-print
        try {
            `is`.spatula.merchant.core.scheduling.EodAutoPrintScheduler.ensureScheduled(this)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to reschedule EOD auto-print", e)
        }

        // Background alert: channel for the foreground service plus a
        // process lifecycle observer.
        try {
            `is`.spatula.merchant.core.notifications.ForegroundAlertService.createChannel(this)
            // ProcessLifecycleOwner reports the whole app moving between foreground and
            // background, not a single activity.
            androidx.lifecycle.ProcessLifecycleOwner.get().lifecycle.addObserver(
                `is`.spatula.merchant.core.notifications.BackgroundAlertObserver(this)
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to register background alert observer", e)
        }

        // Start feature flag refresh.
        try {
            // onStart below also fires on the first launch, so refreshNow runs shortly after
            // start() as well as on each later return to the foreground.
            featureFlags.start()
            // Also refresh every time the app comes to the foreground.
            androidx.lifecycle.ProcessLifecycleOwner.get().lifecycle.addObserver(
                object : androidx.lifecycle.DefaultLifecycleObserver {
                    override fun onStart(owner: androidx.lifecycle.LifecycleOwner) {
                        featureFlags.refreshNow()
                    }
                },
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to start feature flag refresh", e)
        }
    }

    /**
     * Order alerts: IMPORTANCE_HIGH with sound + vibration.
     * Courier updates: IMPORTANCE_DEFAULT, silent.
     * Chat messages: IMPORTANCE_HIGH with vibration.
     */
    private fun createNotificationChannels() {
        val notificationManager = getSystemService(NotificationManager::class.java)

        // Order alerts — heads-up notification with sound.
        val defaultSound = android.media.RingtoneManager.getDefaultUri(
            android.media.RingtoneManager.TYPE_RINGTONE,
        ) ?: android.media.RingtoneManager.getDefaultUri(
            android.media.RingtoneManager.TYPE_NOTIFICATION,
        )
        // Paired with defaultSound, which is the device ringtone URI, or the default notification
        // sound when no ringtone URI is available.
        val orderAudioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Android fixes importance and sound once a channel ID exists, so changing these values
        // only reaches existing installs under a new channel ID.
        val orderChannel = NotificationChannel(
            CHANNEL_ORDER_ALERTS,
            getString(R.string.notification_channel_orders),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = getString(R.string.notification_channel_orders_desc)
            enableVibration(true)
            enableLights(true)
            setSound(defaultSound, orderAudioAttributes)
        }

        // Chat messages — heads-up with the default sound.
        val chatChannel = NotificationChannel(
            CHANNEL_CHAT_MESSAGES,
            getString(R.string.notification_channel_chat),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            // No setSound call, so this channel plays the system default notification sound.
            description = getString(R.string.notification_channel_chat_desc)
            enableVibration(true)
            enableLights(true)
        }

        // Courier updates — default importance (no heads-up, no sound)
        val courierChannel = NotificationChannel(
            CHANNEL_COURIER_UPDATES,
            getString(R.string.notification_channel_courier),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = getString(R.string.notification_channel_courier_desc)
            enableVibration(false)
            enableLights(true)
            // Passing null for both disables sound on this channel.
            setSound(null, null) // Silent
        }

        // Re-creating an existing channel on each launch only updates its name and description.
        notificationManager.createNotificationChannel(orderChannel)
        notificationManager.createNotificationChannel(chatChannel)
        notificationManager.createNotificationChannel(courierChannel)
    }
}
