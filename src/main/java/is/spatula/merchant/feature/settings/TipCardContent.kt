package `is`.spatula.merchant.feature.settings

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import `is`.spatula.merchant.ui.components.TipOfTheDayCard
import java.time.LocalDate

/**
 * "Tip of the day" card. Refreshing advances the rotation seed (starting from
 * the day of the year when no override is set); dismissing stores today's day
 * in SharedPreferences and hides the card.
 */
internal class TipCardContent(
    private val tipPrefs: SharedPreferences,
    private val tipSeedOverrideDelegate: MutableState<Int?>,
    private val today: Long,
    private val tipDismissedDelegate: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val seed = tipSeedOverrideDelegate.value
        // Kept without keys; it reads the delegate when clicked, so it always steps from the
        // latest seed.
        val onRefreshTip: () -> Unit = remember {
            {
                val current = tipSeedOverrideDelegate.value
                // On day 45 with no override: (45 + 1) % 20 = 6; later clicks step 6 to 7, and 19
                // wraps to 0.
                val next = (current ?: LocalDate.now().dayOfYear)
                // Wraps around the 20 available tips
                tipSeedOverrideDelegate.value = (next + 1) % 20
            }
        }
        val onDismissTip: () -> Unit = remember(tipPrefs) {
            {
                // apply() writes in the background; the card hides at once through the state flag.
                tipPrefs.edit().putLong("dismissed_day", today).apply()
                tipDismissedDelegate.value = true
            }
        }
        TipOfTheDayCard(
            rotationSeed = seed,
            onRefresh = onRefreshTip,
            onDismiss = onDismissTip,
        )
    }
}
