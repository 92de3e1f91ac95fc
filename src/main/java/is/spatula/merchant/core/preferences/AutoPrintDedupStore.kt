package `is`.spatula.merchant.core.preferences

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Persistent set of keys that have already been claimed for auto-printing.
 *
 * Claims are persisted to SharedPreferences so they survive process restarts.
 * A 7-day TTL keeps the set bounded and stops stale entries from accumulating
 * indefinitely.
 */
@Singleton
class AutoPrintDedupStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    /**
     * Claims made in this process stay in claimed until the next start, because pruning only runs
     * once, in loadAndPrune.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // In-memory mirror of only-live entries.  Rebuilt on init by pruning stale
    // entries.
    private val claimed: MutableSet<String> = loadAndPrune()

    /**
     * Try to claim [key].  Returns true if this is the first claim within TTL;
     * false if it has been claimed before (auto-print should skip).
     */
    @Synchronized
    fun claim(key: String): Boolean {
        // Set.add returns false for a key already present, so a repeat claim returns false and
        // leaves the stored timestamp untouched.
        if (!claimed.add(key)) return false
        // This timestamp is what loadAndPrune ages against TTL_MS on a later start. apply() writes
        // to disk asynchronously.
        prefs.edit().putLong(key, System.currentTimeMillis()).apply()
        return true
    }

    /**
     * Returns the epoch-ms timestamp at which [key] was claimed, or null if
     * the key isn't currently claimed (never, or pruned as stale).
     */
    @Synchronized
    fun claimedAt(key: String): Long? {
        if (!claimed.contains(key)) return null
        val ts = prefs.getLong(key, 0L)
        // A missing timestamp reads back as 0 and is reported as not claimed.
        return if (ts > 0) ts else null
    }

    /**
     * Forget [key] so a later [claim] will succeed.
     */
    @Synchronized
    fun release(key: String) {
        if (claimed.remove(key)) {
            prefs.edit().remove(key).apply()
        }
    }

    /**
     * Load persisted claims, drop any older than TTL (or not stored as a
     * timestamp), and persist the pruned map back so SharedPreferences doesn't
     * keep growing.  Returns the live key set.
     */
    private fun loadAndPrune(): MutableSet<String> {
        val now = System.currentTimeMillis()
        val live = HashSet<String>()
        val edit = prefs.edit()
        var dirty = false
        prefs.all.forEach { (key, value) ->
            val ts = value as? Long
            // A claim 6 days old is kept. One at or past 7 days is dropped.
            if (ts != null && now - ts < TTL_MS) {
                live.add(key)
            } else {
                edit.remove(key)
                dirty = true
            }
        }
        // Only write back when at least one entry was removed.
        if (dirty) edit.apply()
        return live
    }

    companion object {
        private const val PREFS_NAME = "auto_print_dedup"
        /**
         * 7 days is 604,800,000 ms.
         */
        private const val TTL_MS = 7L * 24 * 60 * 60 * 1000
    }
}
