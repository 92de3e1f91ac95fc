package `is`.spatula.merchant.core.preferences

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists each printer's prep-docket mode and exposes it as a hot
 * [StateFlow].
 *
 * The mode is stored as two StringSets of printer ids:
 *   - `prep_printer_ids`              = "this printer prints prep dockets"
 *   - `prep_suppress_receipt_ids`     = "also drop the customer receipt"
 *
 * ## Mapping
 * | Stored conditions                          | UI mode    |
 * |--------------------------------------------|------------|
 * | not in `prep_printer_ids`                  | OFF        |
 * | in `prep_printer_ids` and in `suppress_ids`| PREP_ONLY  |
 * | in `prep_printer_ids` and NOT in suppress  | BOTH       |
 */
@Singleton
class PrepDocketPreferences @Inject constructor(
    @ApplicationContext context: Context,
) {
    enum class Mode { OFF, PREP_ONLY, BOTH }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val _modes = MutableStateFlow(load())
    val modes: StateFlow<Map<String, Mode>> = _modes.asStateFlow()

    /**
     * Printer ids with the "Hide prep sizes" toggle on. Storage is a single
     * StringSet of printerIds, so every printer defaults to `false` without an
     * explicit reset.
     */
    private val _hideSizes = MutableStateFlow(loadHideSizes())
    val hideSizes: StateFlow<Set<String>> = _hideSizes.asStateFlow()

    /**
     * Only ids in the prep set appear in the map. Every other printer is OFF.
     */
    fun modeFor(printerId: String): Mode = _modes.value[printerId] ?: Mode.OFF

    /** Convenience read for print paths that don't have the StateFlow handy. */
    fun hideSizesFor(printerId: String): Boolean = printerId in _hideSizes.value

    fun setHideSizes(printerId: String, hide: Boolean) {
        // Copy before mutating, because the set returned by getStringSet must not be modified.
        val current = prefs.getStringSet(KEY_HIDE_SIZES, emptySet()).orEmpty().toMutableSet()
        if (hide) current.add(printerId) else current.remove(printerId)
        prefs.edit().putStringSet(KEY_HIDE_SIZES, current).apply()
        // A separate snapshot, so the flow value is not the same instance handed to prefs.
        _hideSizes.value = current.toSet()
    }

    private fun loadHideSizes(): Set<String> {
        return prefs.getStringSet(KEY_HIDE_SIZES, emptySet()).orEmpty().toSet()
    }

    fun setMode(printerId: String, mode: Mode) {
        // Both sets are re-read from prefs, not from _modes, and copied before editing.
        val prep = prefs.getStringSet(KEY_PREP, emptySet()).orEmpty().toMutableSet()
        val suppress = prefs.getStringSet(KEY_SUPPRESS_RECEIPT, emptySet()).orEmpty().toMutableSet()
        when (mode) {
            Mode.OFF -> {
                prep.remove(printerId)
                // OFF also clears the suppress entry, so a later BOTH does not inherit receipt
                // suppression.
                suppress.remove(printerId)
            }
            Mode.PREP_ONLY -> {
                prep.add(printerId)
                suppress.add(printerId)
            }
            Mode.BOTH -> {
                prep.add(printerId)
                suppress.remove(printerId)
            }
        }
        // Both sets go through one editor, so they are saved together and never disagree on disk.
        prefs.edit()
            .putStringSet(KEY_PREP, prep)
            .putStringSet(KEY_SUPPRESS_RECEIPT, suppress)
            .apply()
        _modes.value = compute(prep, suppress)
    }

    private fun load(): Map<String, Mode> {
        val prep = prefs.getStringSet(KEY_PREP, emptySet()).orEmpty()
        val suppress = prefs.getStringSet(KEY_SUPPRESS_RECEIPT, emptySet()).orEmpty()
        return compute(prep, suppress)
    }

    /**
     * An id only in suppress is ignored. Example: prep {a,b}, suppress {b,c} gives a=BOTH,
     * b=PREP_ONLY.
     */
    private fun compute(prep: Set<String>, suppress: Set<String>): Map<String, Mode> =
        prep.associateWith { id -> if (id in suppress) Mode.PREP_ONLY else Mode.BOTH }

    companion object {
        private const val PREFS_NAME = "prep_docket"
        private const val KEY_PREP = "prep_printer_ids"
        private const val KEY_SUPPRESS_RECEIPT = "prep_suppress_receipt_ids"
        private const val KEY_HIDE_SIZES = "prep_hide_sizes_ids"
    }
}
