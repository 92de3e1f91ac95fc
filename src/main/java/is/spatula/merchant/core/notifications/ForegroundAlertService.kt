package `is`.spatula.merchant.core.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import `is`.spatula.merchant.R

/**
 * Runs while the app is in the background (started and stopped by [BackgroundAlertObserver]) so
 * Android keeps the process alive and new-order pushes still alert. Android requires a foreground
 * service to show a notification: a quiet ongoing one on its own channel that opens the app.
 */
class ForegroundAlertService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, NOTIFICATION_ID, it, PendingIntent.FLAG_IMMUTABLE)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(getString(R.string.background_alert_title))
            .setContentText(getString(R.string.background_alert_body))
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(open)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        return START_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "background_alert"
        private const val NOTIFICATION_ID = 0xB6A1

        /** Low importance: the ongoing notification is shown without sound or heads-up. */
        fun createChannel(context: Context) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.notification_channel_background),
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = context.getString(R.string.notification_channel_background_desc) }
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }

        internal fun intent(context: Context) = Intent(context, ForegroundAlertService::class.java)
    }
}
