package `is`.spatula.merchant.core.preferences

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lead-time for promoting a `scheduled` order ahead of its pickup time, and how far
 * ahead scheduled orders are looked at. Both are persisted in SharedPreferences and
 * exposed as [StateFlow]s.
 *
 * Defaults live here so every reader agrees on what "unset" means.
 */
@Singleton
class SchedulePromotePreferences @Inject constructor(
    @ApplicationContext context: Context
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Read from disk once, at construction. A stored value is used as it is, without the setter's
     * clamp.
     */
    private val _promoteMinutes =
        MutableStateFlow(prefs.getInt(KEY_PROMOTE_MINUTES, DEFAULT_PROMOTE_MINUTES))
    val promoteMinutes: StateFlow<Int> = _promoteMinutes.asStateFlow()

    private val _lookaheadHours =
        MutableStateFlow(prefs.getInt(KEY_LOOKAHEAD_HOURS, DEFAULT_LOOKAHEAD_HOURS))
    val lookaheadHours: StateFlow<Int> = _lookaheadHours.asStateFlow()

    /**
     * How many minutes before pickup a scheduled order may be promoted.
     * Clamped to 10–180 minutes.
     */
    fun setPromoteMinutes(value: Int) {
        // Out-of-range input is pulled to the nearest bound, e.g. 5 becomes 10 and 240 becomes
        // 180.
        val clamped = value.coerceIn(10, 180)
        // apply() writes in the background. The flow changes straight after, so collectors may see
        // the value before it reaches disk.
        prefs.edit().putInt(KEY_PROMOTE_MINUTES, clamped).apply()
        _promoteMinutes.value = clamped
    }

    /**
     * How far ahead to look for scheduled orders. Clamped to 1–24 hours.
     */
    fun setLookaheadHours(value: Int) {
        // For example, 0 becomes 1 and 48 becomes 24.
        val clamped = value.coerceIn(1, 24)
        prefs.edit().putInt(KEY_LOOKAHEAD_HOURS, clamped).apply()
        _lookaheadHours.value = clamped
    }

    companion object {
        private const val PREFS_NAME = "schedule_promote"
        private const val KEY_PROMOTE_MINUTES = "promote_minutes"
        private const val KEY_LOOKAHEAD_HOURS = "lookahead_hours"
        const val DEFAULT_PROMOTE_MINUTES = 30
        const val DEFAULT_LOOKAHEAD_HOURS = 4
    }
}
