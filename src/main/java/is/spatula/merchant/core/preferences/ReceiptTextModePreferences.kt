package `is`.spatula.merchant.core.preferences

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists a per-printer flag indicating that receipts for that printer use
 * text mode, and exposes the set of such printer ids as a hot [StateFlow].
 *
 * Storage is a single StringSet under one key.
 */
@Singleton
class ReceiptTextModePreferences @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val _ids = MutableStateFlow(load())
    val ids: StateFlow<Set<String>> = _ids.asStateFlow()

    fun isTextMode(printerId: String): Boolean = printerId in _ids.value

    fun setTextMode(printerId: String, enabled: Boolean) {
        // Starts from the current flow value rather than re-reading prefs.
        val current = _ids.value.toMutableSet()
        if (enabled) current.add(printerId) else current.remove(printerId)
        // A separate HashSet is stored, so the set held by prefs is not the instance later
        // published on _ids.
        prefs.edit().putStringSet(KEY_IDS, HashSet(current)).apply()
        _ids.value = current
    }

    /**
     * Copies the stored set. A missing key gives an empty set, meaning no printer uses text mode.
     */
    private fun load(): Set<String> = prefs.getStringSet(KEY_IDS, emptySet())?.toSet() ?: emptySet()

    companion object {
        private const val PREFS_NAME = "receipt_text_mode"
        private const val KEY_IDS = "printer_ids"
    }
}
