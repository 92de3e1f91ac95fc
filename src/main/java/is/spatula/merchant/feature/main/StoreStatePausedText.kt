/*
 * Renders the "paused" store-state label, semibold exactly when isPaused is true.
 */
package `is`.spatula.merchant.feature.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import `is`.spatula.merchant.R

@Composable
internal fun StoreStatePausedText(isPaused: Boolean) {
    // The weight depends only on isPaused, not on isAcceptingOrders.
    Text(
        stringResource(R.string.store_state_paused),
        fontWeight = if (isPaused) FontWeight.SemiBold else FontWeight.Normal,
    )
}
