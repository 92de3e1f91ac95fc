/*
 * Renders the "open" store-state label, semibold when the store is accepting orders and normal
 * otherwise.
 */
package `is`.spatula.merchant.feature.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import `is`.spatula.merchant.R

@Composable
internal fun StoreStateOpenText(isAcceptingOrders: Boolean) {
    // Unlike the closed label, this one does not consult isPaused.
    Text(
        stringResource(R.string.store_state_open),
        fontWeight = if (isAcceptingOrders) FontWeight.SemiBold else FontWeight.Normal,
    )
}
