package `is`.spatula.merchant.core.power

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager

/**
 * Single source of truth for "are we exempt from battery optimizations?" and
 * the Intents that request it.
 *
 * [directRequestIntent] asks for the exemption for this app directly;
 * [settingsListIntent] opens the global list instead.
 */
object BatteryOptimizationHelper {

    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        // A missing PowerManager counts as not exempt, so callers keep offering the request.
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            ?: return false
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun directRequestIntent(context: Context): Intent =
        Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            // The package: URI names this app as the target of the exemption request.
            data = Uri.parse("package:${context.packageName}")
        }

    fun settingsListIntent(): Intent =
        Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)

    private const val PREFS = "power"
    private const val KEY_SNOOZE_UNTIL = "battery_opt_snooze_until"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private const val SNOOZE_MS = 24L * 60L * 60L * 1000L

    /** True if [snooze] was called within the last 24 hours. */
    fun isSnoozed(context: Context): Boolean {
        val until = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_SNOOZE_UNTIL, 0L)
        // The 0 default means a fresh install is never snoozed. Moving the clock back lengthens an
        // active snooze.
        return until > System.currentTimeMillis()
    }

    /** Record a dismissal — [isSnoozed] stays true for 24h. */
    fun snooze(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_SNOOZE_UNTIL, System.currentTimeMillis() + SNOOZE_MS)
            .apply()
    }
}
