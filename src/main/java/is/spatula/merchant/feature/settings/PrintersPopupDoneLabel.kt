/*
 * Provides a semibold RowScope label with no color set, so Text falls back to the surrounding
 * LocalContentColor, for example the content color a button supplies.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import `is`.spatula.merchant.R

val PrintersPopupDoneLabel: @Composable RowScope.() -> Unit = {
  Text(text = stringResource(R.string.printers_popup_done), fontWeight = FontWeight.SemiBold)
}
