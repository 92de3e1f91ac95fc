/*
 * Provides a RowScope label for Material3 button content, colored with the theme's primary color
 * rather than the primary text color used by similar labels.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.primary

val FixPrinterSearchAgainLabel: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.fix_printer_search_again), color = primary)
}
