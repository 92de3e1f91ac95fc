package `is`.spatula.merchant.feature.menu

import androidx.annotation.StringRes

import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.locale.StoreLocale
import java.time.ZonedDateTime

/**
 * CUSTOM takes its end from the picked date and time; the others use computePauseUntil.
 */
internal enum class PauseDuration(@StringRes val labelRes: Int) {
    TODAY(R.string.pause_duration_rest_of_today),
    TWO_HOURS(R.string.pause_duration_2h),
    FOUR_HOURS(R.string.pause_duration_4h),
    TOMORROW(R.string.pause_duration_tomorrow),
    CUSTOM(R.string.pause_duration_custom),
}

/**
 * The ISO instant a preset [duration] ends at, counted in the store's time zone (so "rest of
 * today" ends at the store's midnight, not the device's); null for CUSTOM, which has no preset end.
 */
internal fun computePauseUntil(duration: PauseDuration, storeLocale: StoreLocale): String? {
    val now = ZonedDateTime.now(storeLocale.timezone)
    val until = when (duration) {
        PauseDuration.TODAY -> now.toLocalDate().plusDays(1).atStartOfDay(storeLocale.timezone)
        PauseDuration.TWO_HOURS -> now.plusHours(2)
        PauseDuration.FOUR_HOURS -> now.plusHours(4)
        PauseDuration.TOMORROW -> now.toLocalDate().plusDays(2).atStartOfDay(storeLocale.timezone)
        PauseDuration.CUSTOM -> return null
    }
    return until.toInstant().toString()
}
