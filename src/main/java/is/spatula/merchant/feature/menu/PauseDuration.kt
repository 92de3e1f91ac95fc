package `is`.spatula.merchant.feature.menu

import androidx.annotation.StringRes

import `is`.spatula.merchant.R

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
