/*
 * Renders the "closed" store-state label, semibold only when the store is neither accepting orders
 * nor paused.
 */
package `is`.spatula.merchant.feature.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import `is`.spatula.merchant.R

@Composable
internal fun StoreStateClosedText(isAcceptingOrders: Boolean, isPaused: Boolean) {
    // A store that is paused but not accepting orders still shows Normal weight here.
    Text(
        stringResource(R.string.store_state_closed),
        fontWeight = if (!isAcceptingOrders && !isPaused) FontWeight.SemiBold else FontWeight.Normal,
    )
}
