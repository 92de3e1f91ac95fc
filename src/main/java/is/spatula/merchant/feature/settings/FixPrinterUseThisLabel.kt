/*
 * Provides a RowScope button label in semibold white; its color is fixed rather than taken from
 * the theme, so it needs a background that contrasts with white.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import `is`.spatula.merchant.R

val FixPrinterUseThisLabel: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.fix_printer_use_this), color = Color.White, fontWeight = FontWeight.SemiBold)
}
