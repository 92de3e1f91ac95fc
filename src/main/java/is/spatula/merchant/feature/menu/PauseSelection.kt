package `is`.spatula.merchant.feature.menu

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import `is`.spatula.merchant.core.locale.StoreLocale

import java.time.LocalDate
import java.time.LocalTime

internal class PauseSelection {
    var duration by mutableStateOf(PauseDuration.TODAY)
    var customDate by mutableStateOf<LocalDate?>(null)
    var customTime by mutableStateOf<LocalTime?>(null)

    val isCustomReady: Boolean
        get() = customDate != null && customTime != null

    /**
     * Resolves the current selection into the pause-until instant string, or
     * null when the custom date or time is still missing.
     */
    fun resolve(storeLocale: StoreLocale): String? {
        if (duration != PauseDuration.CUSTOM) {
            return computePauseUntil(duration, storeLocale)
        }
        // Null until both date and time are picked, matching isCustomReady.
        val date = customDate ?: return null
        val time = customTime ?: return null
        // The picked wall-clock time is read in the store's timezone, not the device's, then
        // printed as an ISO-8601 UTC instant.
        return date.atTime(time).atZone(storeLocale.timezone).toInstant().toString()
    }
}
