package `is`.spatula.merchant.core.notifications

import android.app.PendingIntent
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import `is`.spatula.merchant.MainActivity
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.di.api
import `is`.spatula.merchant.core.di.deviceAuth
import `is`.spatula.merchant.core.di.escPosPrinter
import `is`.spatula.merchant.core.di.orderEvents
import `is`.spatula.merchant.core.di.soundPlayer
import `is`.spatula.merchant.core.network.models.FcmSubscribeRequest
import `is`.spatula.merchant.core.printing.EscPosPrinter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * FCMService
 * ──────────
 * Receives FCM messages for the merchant app and dispatches them by the
 * `type` field of the data map:
 *   print_test            → test print on the given printer.
 *   chat_message          → chat event + notification when in background.
 *   courier_* types       → silent courier status notification.
 *   new_booking           → booking notification when in background.
 *   anything else/missing → new order.
 *
 * For new orders we branch on [AppForegroundState]:
 *   • Foreground → no Android notification; a fallback sound plays if the
 *                  in-app takeover hasn't shown within [TAKEOVER_GRACE_MS].
 *   • Background → standard heads-up notification.
 */
class SpatulaMerchantMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed job from cancelling the others started on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Called when FCM issues a new registration token.
     * We forward it to the Spatula API so the push pipeline has an up-to-date
     * token.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "FCM token refreshed — registering with API")
        // Registration is not retried here. A failure is only logged.
        scope.launch {
            try {
                applicationContext.api
                    .subscribeFcm(FcmSubscribeRequest(token))
                Log.d(TAG, "FCM token registered OK")
            } catch (e: Exception) {
                Log.w(TAG, "FCM token register failed: ${e.message}")
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val data = message.data
        // Used only in the log line below.
        val notifBody = message.notification?.body

        Log.d(TAG, "FCM message received: data=$data notif=$notifBody")

        // Device isn't paired: ignore the message and delete the token so we
        // stop receiving pushes.
        if (!applicationContext.deviceAuth.isPaired) {
            Log.w(TAG, "FCM message ignored — device is not paired; deleting token")
            // A failed token deletion is swallowed, so the message is still dropped. This check
            // runs before dispatch, so an unpaired device ignores every type, print_test included.
            try { FirebaseMessaging.getInstance().deleteToken() } catch (_: Exception) {}
            return
        }

        // A missing type is treated as a new order, and so is any type not matched below.
        val type = message.data["type"] ?: "new_order"

        when {
            type == "print_test" -> handlePrintTest(message.data)
            // Courier lifecycle events — displayed silently, no sound.
            type in COURIER_TYPES -> handleCourierUpdate(message, type)
            // A new chat message on one of this merchant's orders.
            type == "chat_message" -> handleChatMessage(message)
            // Booking event — notification when the app is in the background.
            type == "new_booking" -> handleNewBooking(message)
            else -> handleNewOrder(message)
        }
    }

    private fun handleChatMessage(message: RemoteMessage) {
        val data = message.data
        val orderId = data["orderId"]
        val title = data["title"]
            ?: message.notification?.title
            ?: getString(R.string.notif_chat_title)
        val body = data["body"]
            ?: message.notification?.body
            ?: getString(R.string.notif_chat_body)

        // Let in-app listeners know a chat message arrived for this order.
        try {
            applicationContext.orderEvents.postChatMessagePush(orderId)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to post chat-message event: ${e.message}")
        }

        if (!AppForegroundState.isForeground()) {
            // The in-app event above fires in both states, but the shade notification appears only
            // in the background.
            showChatNotification(title, body, orderId)
        }
    }

    private fun showChatNotification(title: String, body: String, orderId: String?) {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Hand the orderId to MainActivity so it can open that order's chat.
            if (orderId != null) putExtra("openChatOrderId", orderId)
        }
        val pi = PendingIntent.getActivity(
            this,
            chatNotificationId(orderId),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat
            .Builder(this, "chat_messages")
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            // Allow sound/vibration on new chat pushes.
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setOnlyAlertOnce(false)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        try {
            NotificationManagerCompat.from(this)
                .notify(chatNotificationId(orderId), notification)
        } catch (e: SecurityException) {
            Log.w(TAG, "Notification permission not granted — POST_NOTIFICATIONS missing", e)
        }
    }

    private fun chatNotificationId(orderId: String?): Int =
        // Stable per-order id so a fresh message on the same order replaces
        // the previous shade entry instead of stacking.
        (orderId?.takeIf { it.isNotBlank() }?.hashCode() ?: 0x0C7A) xor 0x5CA7

    private fun handleNewBooking(message: RemoteMessage) {
        val data = message.data
        val title = data["title"] ?: message.notification?.title ?: "New booking"
        val body  = data["body"]  ?: message.notification?.body  ?: ""
        Log.d(TAG, "New booking push: bookingId=${data["bookingId"]}")

        if (!AppForegroundState.isForeground()) {
            // With no bookingId this is 0x600C xor 0x600C = 0, so all such bookings share
            // notification id 0.
            val notifId = (data["bookingId"]?.takeIf { it.isNotBlank() }?.hashCode() ?: 0x600C) xor 0x600C
            val intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val pi = PendingIntent.getActivity(
                this, notifId, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notification = NotificationCompat
                .Builder(this, "chat_messages")
                .setSmallIcon(android.R.drawable.ic_menu_my_calendar)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build()
            try {
                NotificationManagerCompat.from(this).notify(notifId, notification)
            } catch (e: SecurityException) {
                Log.w(TAG, "Notification permission not granted — POST_NOTIFICATIONS missing", e)
            }
        }
    }

    /**
     * Courier / dispatch lifecycle pushes. Shown on their own channel with
     * low priority and silent, so they never trigger an alert sound or a
     * heads-up interruption.
     */
    private fun handleCourierUpdate(message: RemoteMessage, type: String) {
        val data  = message.data
        // Title/body come from the data map, falling back to the
        // notification payload; without a title nothing is shown.
        val orderId = data["orderId"]
        // Returning here also skips the in-app courier event below, not just the notification.
        val title = data["title"] ?: message.notification?.title ?: return
        val body  = data["body"]  ?: message.notification?.body  ?: ""

        Log.d(TAG, "Courier update: type=$type orderId=$orderId")

        // Let in-app listeners know the courier state of this order changed.
        applicationContext.orderEvents.postCourierPush(orderId)

        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (orderId != null) putExtra("orderId", orderId)
        }
        val pi = PendingIntent.getActivity(
            this,
            courierNotificationId(orderId),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat
            .Builder(this, "courier_updates")
            .setSmallIcon(android.R.drawable.ic_menu_directions)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setSilent(true)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        try {
            NotificationManagerCompat.from(this)
                .notify(courierNotificationId(orderId), notification)
        } catch (e: SecurityException) {
            Log.w(TAG, "Notification permission not granted — POST_NOTIFICATIONS missing", e)
        }
    }

    // Per-order notification id so a newer courier update for the same order
    // replaces the previous one instead of stacking.
    private fun courierNotificationId(orderId: String?): Int =
        (orderId?.takeIf { it.isNotBlank() }?.hashCode() ?: 0xC0DE) xor 0x3A17

    private fun handlePrintTest(data: Map<String, String>) {
        // An empty printerIp counts as missing.
        val ip = data["printerIp"]?.takeIf { it.isNotEmpty() } ?: run {
            Log.w(TAG, "print_test received without printerIp; ignoring")
            return
        }
        // A missing or non-numeric port falls back to 9100, and a missing or non-numeric width to
        // 80.
        val port      = data["printerPort"]?.toIntOrNull() ?: EscPosPrinter.DEFAULT_PORT
        val paperMm   = data["paperWidth"]?.toIntOrNull() ?: 80
        val templUuid = data["templateId"]?.takeIf { it.isNotEmpty() }
        // Used only in log lines.
        val name      = data["printerName"] ?: "printer"
        val printerId = data["printerId"]
        Log.d(TAG, "Test print requested by dashboard: $name ($ip:$port, ${paperMm}mm)")
        // Printing runs on IO, off the FCM callback thread; the outcome is
        // only logged.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val result = applicationContext.escPosPrinter.printTest(
                    ip,
                    port,
                    paperMm,
                    templUuid,
                    printerId,
                )
                // A failure can come back as a failed Result or as a thrown exception, and both
                // are only logged.
                if (result.isSuccess) Log.d(TAG, "Test print to $name succeeded")
                else Log.w(TAG, "Test print to $name failed: ${result.exceptionOrNull()?.message}")
            } catch (e: Exception) {
                Log.w(TAG, "Test print dispatch threw: ${e.message}", e)
            }
        }
    }

    private fun handleNewOrder(message: RemoteMessage) {
        val title = message.data["title"]
            ?: message.notification?.title
            ?: getString(R.string.notif_new_order_title)
        val body = message.data["body"]
            ?: message.notification?.body
            ?: getString(R.string.notif_new_order_body)

        val orderId = message.data["orderId"]

        // Let in-app listeners know a new order arrived; fires regardless of
        // foreground/background.
        try {
            // Posted before the store-open check, so listeners see the order even when no alert
            // follows.
            applicationContext.orderEvents.postNewOrderPush(orderId)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to post new-order event: ${e.message}")
        }

        // Store closed: log and skip the alert.
        if (!StoreOpenState.effectiveIsOpen()) {
            Log.i(TAG, "Store closed — suppressing alert for scheduled order $orderId (batch will surface on open)")
            return
        }

        val isForeground = AppForegroundState.isForeground()

        if (!isForeground) {
            // Background / killed: heads-up notification.
            showNotification(title, body, orderId)
            return
        }

        // Foreground: no notification; the in-app takeover is expected to
        // alert. If it hasn't reported itself shown within TAKEOVER_GRACE_MS
        // of this push, play the alert sound once as a fallback.
        val soundKey = message.data["soundKey"] ?: "message"
        // Taken before the delay, so shownSince is checked against the push time. A takeover that
        // appeared any time after the push cancels the fallback.
        val pushAtMs = System.currentTimeMillis()
        scope.launch {
            // The fallback sound therefore plays about 2.5 s after the push, and only when the app
            // was in the foreground at push time.
            delay(TAKEOVER_GRACE_MS)
            if (TakeoverVisibilityState.shownSince(pushAtMs)) return@launch
            try {
                applicationContext.soundPlayer.playOnce(
                    soundKey,
                    100,
                )
                Log.i(TAG, "No takeover surfaced within ${TAKEOVER_GRACE_MS}ms — played fallback alert")
            } catch (e: Exception) {
                Log.w(TAG, "Fallback sound playback failed: ${e.message}")
            }
        }
    }

    private fun showNotification(title: String, body: String, orderId: String?) {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (orderId != null) putExtra("orderId", orderId)
        }
        val pendingIntent = PendingIntent.getActivity(
            this,
            OrderNotifications.idFor(orderId),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat
            .Builder(this, "order_alerts")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            // HIGH priority makes the push eligible for heads-up presentation.
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        try {
            // Per-order id so repeated pushes for one order replace the
            // visible notification instead of stacking duplicates.
            NotificationManagerCompat.from(this)
                .notify(OrderNotifications.idFor(orderId), notification)
        } catch (e: SecurityException) {
            Log.w(TAG, "Notification permission not granted — POST_NOTIFICATIONS missing", e)
        }
    }

    companion object {
        private const val TAG = "FCMService"

        /**
         * How long after pushing a new_order while-in-foreground we wait for
         * the takeover to report visible before playing a fallback sound.
         */
        private const val TAKEOVER_GRACE_MS = 2_500L

        // Courier lifecycle push types, shown as silent status notifications.
        private val COURIER_TYPES = setOf(
            "courier_assigned",
            "courier_unassigned",
            "courier_picked_up",
            "courier_delivered",
        )
    }
}
