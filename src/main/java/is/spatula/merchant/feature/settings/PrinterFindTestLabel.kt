/*
 * Provides a RowScope button label in the theme's primary text color, sized by the theme's label
 * font size instead of the default text style size.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.textPrimary

val PrinterFindTestLabel: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.printer_find_test), color = textPrimary, fontSize = FontSize.label)
}
