package `is`.spatula.merchant.core.health

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.BatteryManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Watches the two ways a merchant phone can miss an incoming order: the **sound**
 * is off for it, or it is **unplugged**.
 *
 * Sound covers the app's notification toggle, the order alert channel's importance,
 * the **notification interruption filter** (Do Not Disturb, unless the channel may
 * bypass it) and the alarm stream volume. Power comes from the sticky **battery**
 * broadcast.
 *
 * The UI draws the banner; [fixSound] raises the volume directly or returns the
 * settings screen that cures the problem. [refresh] re-reads after the operator
 * returns (the registered broadcasts also update live).
 */
@Singleton
class DeviceHealth @Inject constructor(@ApplicationContext private val context: Context) {

    /**
     * Charging hides every power issue. CRITICAL is tested before LOW because its threshold is
     * lower: 15% gives CRITICAL, 16 to 30% gives LOW, and above that gives UNPLUGGED.
     */
    data class Power(val percent: Int, val charging: Boolean) {
        val issue: PowerIssue? get() = when {
            charging -> null
            percent <= CRITICAL_PERCENT -> PowerIssue.CRITICAL
            percent <= LOW_PERCENT -> PowerIssue.LOW
            else -> PowerIssue.UNPLUGGED // unplugged, battery above LOW
        }
    }

    private val _sound = MutableStateFlow<SoundIssue?>(null)
    val sound: StateFlow<SoundIssue?> = _sound.asStateFlow()

    /**
     * Starts as full and charging so that no power banner shows before the first battery reading
     * arrives.
     */
    private val _power = MutableStateFlow(Power(percent = 100, charging = true))
    val power: StateFlow<Power> = _power.asStateFlow()

    private val audio = context.getSystemService(AudioManager::class.java)
    private val notifications = context.getSystemService(NotificationManager::class.java)

    /** Battery broadcasts re-read power; every other registered action re-reads sound. */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_BATTERY_CHANGED) readPower(intent)
            else readSound()
        }
    }

    init {
        // RECEIVER_NOT_EXPORTED (= 4): system broadcasts to us, nobody else.
        val battery = ContextCompat.registerReceiver(context, receiver, IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(AudioManager.RINGER_MODE_CHANGED_ACTION)
            addAction(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED)
            addAction(NotificationManager.ACTION_NOTIFICATION_POLICY_CHANGED)
            addAction(VOLUME_CHANGED_ACTION)
        }, ContextCompat.RECEIVER_NOT_EXPORTED)
        battery?.let(::readPower) // the sticky broadcast hands us the current state
        readSound()
    }

    /** Re-read after the operator returns from a settings panel (live ones also self-update). */
    fun refresh() {
        readSound()
        // Passing a null receiver only returns the current sticky battery intent; nothing new gets
        // registered.
        context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let(::readPower)
    }

    private fun readSound() {
        // Fail-safe: a check that throws reads as "fine", so it never raises a false banner.
        _sound.value = runCatching { evaluateSound() }.getOrNull()
    }

    private fun evaluateSound(): SoundIssue? {
        // Without a system service, no issue is reported, which keeps the fail-safe of showing no
        // banner.
        val notify = notifications ?: return null
        // The channel is null if it was never created. Then only the app-wide toggle applies, and
        // the Do Not Disturb check treats it as unable to bypass.
        val channel = notify.getNotificationChannel("order_alerts")
        if (!notify.areNotificationsEnabled() ||
            (channel?.importance == NotificationManager.IMPORTANCE_NONE)
        ) return SoundIssue.NOTIFICATIONS_OFF
        // Do Not Disturb / the interruption filter: the channel can be fully loud and
        // an alert still won't play while DND (or priority-only + bypass off) holds.
        notify.currentInterruptionFilter.let { filter ->
            if (filter != NotificationManager.INTERRUPTION_FILTER_ALL &&
                filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN &&
                channel?.canBypassDnd() != true
            ) return SoundIssue.DO_NOT_DISTURB
        }
        val a = audio ?: return null
        // The alert volume is judged on the alarm stream.
        val max = a.getStreamMaxVolume(AudioManager.STREAM_ALARM).coerceAtLeast(1)
        val cur = a.getStreamVolume(AudioManager.STREAM_ALARM)
        // Integer percent: with a max of 7, a volume of 2 gives 28 and counts as low, while 3
        // gives 42 and does not. Clamping max to at least 1 keeps the division from failing on
        // zero.
        return if (cur * 100 / max < LOW_VOLUME_PERCENT) SoundIssue.VOLUME_LOW else null
    }

    private fun readPower(intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        // A scale of 45 over 100 yields 45%. Clamping to at least 1 guards against a zero scale.
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
        val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // A broadcast with no level extra leaves the last reading in place rather than posting a
        // bogus percent.
        if (level < 0) return
        _power.value = Power(
            percent = level * 100 / scale,
            charging = plugged || status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL,
        )
    }

    /**
     * The screen that fixes the current sound problem, or null when there's no
     * problem or the volume could be raised directly.
     */
    fun fixSound(): Intent? {
        val issue = _sound.value ?: return null
        val a = audio
        val intent = when (issue) {
            // A null audio service makes the forced unwrap throw, and the catch then falls back to
            // sound settings. With a max of 7, the target is 5.6, truncated to 5.
            SoundIssue.SILENT_MODE, SoundIssue.VOLUME_LOW -> runCatching {
                // Loud but sane: ~80%.
                a!!.setStreamVolume(
                    AudioManager.STREAM_ALARM,
                    (a.getStreamMaxVolume(AudioManager.STREAM_ALARM) * 0.8f).toInt().coerceAtLeast(1),
                    AudioManager.FLAG_SHOW_UI,
                )
                null
            }.getOrElse { Intent(Settings.ACTION_SOUND_SETTINGS) } // restricted → settings, still the cure
            SoundIssue.DO_NOT_DISTURB -> Intent("android.settings.ZEN_MODE_PRIORITY_SETTINGS")
                .takeIf { it.resolveActivity(context.packageManager) != null }
                ?: Intent(Settings.ACTION_SOUND_SETTINGS) // when the priority screen doesn't resolve
            // The cure is the app's notification settings.
            SoundIssue.NOTIFICATIONS_OFF -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        }
        // Re-reads after a direct volume change, so the banner clears without waiting for a
        // broadcast.
        readSound() // recheck now; the broadcast covers the live ones
        // The context here is the application context, so starting an activity from it needs a new
        // task.
        return intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    enum class SoundIssue {
        /** The interruption filter itself holds the alert back (global DND / priority-only). */
        DO_NOT_DISTURB,
        /** App notifications disabled or the alert channel's importance is NONE. */
        NOTIFICATIONS_OFF,
        /** Alert stream muted. */
        SILENT_MODE,
        /** Alarm stream volume below [LOW_VOLUME_PERCENT]. */
        VOLUME_LOW,
    }

    enum class PowerIssue { UNPLUGGED, LOW, CRITICAL }

    companion object {
        private const val VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION"

        const val LOW_VOLUME_PERCENT = 30
        const val LOW_PERCENT = 30
        const val CRITICAL_PERCENT = 15
    }
}
