package `is`.spatula.merchant.core.preferences

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Per-order guard against repeatedly re-attempting to advance a scheduled order that
 * the backend keeps refusing.
 *
 * Counts refused attempts per order id. The counters persist to
 * [android.content.SharedPreferences] as `"count:timestamp"` so they survive the
 * process being killed, and entries older than [TTL_MS] are dropped on load.
 */
@Singleton
class ScheduledAdvanceGuard @Inject constructor(@ApplicationContext context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Held in memory and kept in step with [prefs] by every writer, so checks do not
     * each pay a disk read.
     */
    private val strikes: MutableMap<String, Int> = loadAndPrune()

    /**
     * Records one more failed attempt for [orderId] and returns the new total.
     * Written synchronously with `commit()`.
     */
    @Synchronized
    fun strike(orderId: String): Int {
        // A missing entry counts as zero, so the first refusal returns 1.
        val count = (strikes[orderId] ?: 0) + 1
        strikes[orderId] = count
        // Stamped with the time of this write rather than the first strike, so the
        // TTL runs from the most recent refusal.
        prefs.edit().putString(orderId, "$count:${System.currentTimeMillis()}").commit()
        // With MAX_STRIKES at 2, the second strike makes isTripped true.
        return count
    }

    /** Forgets [orderId]. */
    @Synchronized
    fun clear(orderId: String) {
        // Disk is only touched when the id was held in memory. Pruned entries are already gone
        // from disk.
        if (strikes.remove(orderId) != null) prefs.edit().remove(orderId).apply()
    }

    /** True once [orderId] has been refused often enough to stop retrying it. */
    @Synchronized
    fun isTripped(orderId: String): Boolean = (strikes[orderId] ?: 0) >= MAX_STRIKES

    /**
     * Reads [prefs] back, removing every entry that is malformed or at least
     * [TTL_MS] old.
     */
    private fun loadAndPrune(): MutableMap<String, Int> {
        val now = System.currentTimeMillis()
        val loaded = mutableMapOf<String, Int>()
        // Every key in this file is read as an order id, so it must hold nothing but strike
        // entries.
        val all = prefs.all
        val editor = prefs.edit()
        var dirty = false

        for ((orderId, stored) in all) {
            // For example, "2:1000" gives count 2, stamped at 1000 ms. A non-string value, or one
            // lacking either part, counts as malformed.
            val parts = (stored as? String)?.split(":")
            val count = parts?.getOrNull(0)?.toIntOrNull()
            val stamped = parts?.getOrNull(1)?.toLongOrNull()

            // An entry exactly TTL_MS old is dropped too, since the test is >=.
            if (count == null || stamped == null || now - stamped >= TTL_MS) {
                editor.remove(orderId)
                dirty = true
            } else {
                loaded[orderId] = count
            }
        }
        // Written back only if something was removed, so a clean load costs no write.
        if (dirty) editor.apply()
        return loaded
    }

    companion object {
        private const val PREFS_NAME = "scheduled_advance_guard"

        /** Number of strikes at which [isTripped] reports true. */
        const val MAX_STRIKES = 2

        /** How long a stored strike count is kept: 48 hours. */
        private const val TTL_MS = 48 * 60 * 60 * 1000L
    }
}
