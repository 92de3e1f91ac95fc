package `is`.spatula.merchant.core.preferences

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The set of Bluetooth printer MACs the merchant has flagged as Star printers,
 * so the print path can pick the Star transport for them.
 *
 * Persisted in SharedPreferences and exposed as a [StateFlow].
 */
@Singleton
class StarPrinterPreferences @Inject constructor(
    @ApplicationContext context: Context
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Stored entries are normalised on load, so lowercase or padded MACs still match. Entries
     * failing the pattern are left out, and the next setStar writes the set without them.
     */
    private val _starMacs = MutableStateFlow(load())
    val starMacs: StateFlow<Set<String>> = _starMacs.asStateFlow()

    /** True if this printer's MAC has been flagged as a Star. Case-insensitive,
     *  and also matches Star's well-known OUI so a freshly-scanned Star is
     *  recognized before the merchant ever flags it. */
    fun isStar(macAddress: String?): Boolean {
        // Null, blank or malformed input returns false.
        val mac = normalise(macAddress) ?: return false
        if (mac in _starMacs.value) return true
        // For example, "00:11:62:AA:BB:CC" counts as a Star even though it is not in the flagged
        // set.
        return STAR_OUIS.any { mac.startsWith(it) }
    }

    fun setStar(macAddress: String?, isStar: Boolean) {
        // A malformed address is ignored and nothing is persisted.
        val mac = normalise(macAddress) ?: return
        // A fresh set is built each time. Mutating the set the flow already holds would change it
        // without emitting.
        val next = _starMacs.value.toMutableSet()
        if (isStar) next.add(mac) else next.remove(mac)
        prefs.edit().putStringSet(KEY_MACS, next).apply()
        _starMacs.value = next
    }

    private fun load(): Set<String> =
        (prefs.getStringSet(KEY_MACS, emptySet()) ?: emptySet())
            .mapNotNull { normalise(it) }
            .toSet()

    /** Uppercase colon-delimited BT MAC, or null if it isn't one. */
    private fun normalise(mac: String?): String? {
        // Null becomes "", which fails the pattern.
        val m = mac?.trim().orEmpty()
        if (!MAC_REGEX.matches(m)) return null
        // For example, " aa:bb:cc:dd:ee:ff " becomes "AA:BB:CC:DD:EE:FF".
        return m.uppercase()
    }

    companion object {
        private const val PREFS_NAME = "star_printers"
        private const val KEY_MACS = "star_macs"
        /**
         * Only the colon-separated form is accepted. "AA-BB-CC-DD-EE-FF" is rejected.
         */
        private val MAC_REGEX = Regex("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$")

        // Star Micronics' Bluetooth OUI. A MAC starting with one of these counts
        // as a Star even before the merchant flags it.
        private val STAR_OUIS = listOf("00:11:62")

        /**
         * Lowercased substrings of advertised device names that suggest a Star
         * printer during scan.
         */
        private val STAR_NAME_MARKERS = listOf(
            "star",      // "Star", "Star Micronics", "STAR mC-Print3" …
            "tsp",       // TSP model prefix: TSP100, TSP650 …
            "mc-print",  // mC-Print ticket printers ("mC-Print3")
            "mcprint",   // same, no hyphen
            "sm-l",      // SM-L200, SM-L300
            "sm-s",      // SM-S230
            "sm-t",      // SM-T300
            "bsc10"      // BSC10
        )

        /** True if [deviceName] looks like a Star printer by advertised name. */
        fun looksLikeStar(deviceName: String?): Boolean {
            // Lowercased so every marker matches in any case, e.g. "STAR mC-Print3" matches
            // "star".
            val n = deviceName?.trim()?.lowercase().orEmpty()
            if (n.isEmpty()) return false
            return STAR_NAME_MARKERS.any { n.contains(it) }
        }
    }
}
