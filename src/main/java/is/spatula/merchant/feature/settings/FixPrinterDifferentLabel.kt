/*
 * Provides a label in the theme's primary text color, whose RowScope receiver type matches the
 * content parameter that Material3 buttons expect.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.textPrimary

val FixPrinterDifferentLabel: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.fix_printer_different), color = textPrimary)
}
