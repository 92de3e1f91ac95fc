package `is`.spatula.merchant.core.scheduling

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Arms the nightly end-of-day auto-print: a daily AlarmManager broadcast to [EodAutoPrintReceiver]
 * at the time the merchant chose ("HH:mm", device time). The choice is kept in preferences so the
 * app start ([ensureScheduled]) can arm it again after a restart.
 */
object EodAutoPrintScheduler {
    private const val PREFS = "eod_auto_print"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_TIME = "time"
    private const val DEFAULT_TIME = "23:00"

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, false)

    fun getTime(context: Context): String = prefs(context).getString(KEY_TIME, null) ?: DEFAULT_TIME

    /** Saves the choice and arms (or cancels) the alarm. */
    fun configure(context: Context, enabled: Boolean, time: String) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).putString(KEY_TIME, time).apply()
        ensureScheduled(context)
    }

    /** Arms the alarm for the saved time when auto-print is on, cancels it otherwise. */
    fun ensureScheduled(context: Context) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        val pending = PendingIntent.getBroadcast(
            context,
            0,
            EodAutoPrintReceiver.intent(context),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        if (!isEnabled(context)) {
            alarms.cancel(pending)
            return
        }
        val first = nextTrigger(ZonedDateTime.now(), getTime(context)).toInstant().toEpochMilli()
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, first, AlarmManager.INTERVAL_DAY, pending)
    }

    /** The next moment after [now] at [time] ("HH:mm"): today if it is still ahead, else tomorrow. */
    internal fun nextTrigger(now: ZonedDateTime, time: String): ZonedDateTime {
        val today = now.with(LocalTime.parse(time)).withSecond(0).withNano(0)
        return if (today.isAfter(now)) today else today.plusDays(1)
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
