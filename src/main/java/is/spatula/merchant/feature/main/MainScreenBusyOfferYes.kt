package `is`.spatula.merchant.feature.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import `is`.spatula.merchant.R

/** Label of the busy-offer confirm button in [MainScreen], formatted with
 *  the [extra] value. The [RowScope] receiver matches the `Button` content.
 */
@Composable
internal fun RowScope.MainScreenBusyOfferYes(extra: Int) {
    // [extra] is the only format argument passed to busy_offer_yes.
    Text(text = stringResource(R.string.busy_offer_yes, extra))
}
