/*
 * Resolves the localized prep-minutes label by formatting count into the marketplace_prep_minutes
 * string resource.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import `is`.spatula.merchant.R

internal object MarketplaceOrderSheetPrepMinutesLabel {
  @Composable
  operator fun invoke(count: Int): String = stringResource(R.string.marketplace_prep_minutes, count)
}
