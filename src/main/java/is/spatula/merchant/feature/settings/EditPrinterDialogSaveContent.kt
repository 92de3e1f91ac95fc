/*
 * Renders the inside of a save button, swapping the Save label for a white progress spinner while
 * a save is in progress. It is declared on RowScope, so it can only be called from a row-based
 * slot such as a button's content.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R

/**
 * Save-button body: a small white spinner while saving,
 * otherwise the bold "Save" label.
 */
@Composable
internal fun RowScope.EditPrinterDialogSaveContent(isSaving: Boolean) {
  if (isSaving) {
    CircularProgressIndicator(
      modifier = Modifier.size(16.dp),
      color = androidx.compose.ui.graphics.Color.White,
      strokeWidth = 2.dp,
    )
  } else {
    // The label comes from the settings_save string resource, so it follows the device locale.
    Text(
      text = stringResource(R.string.settings_save),
      color = androidx.compose.ui.graphics.Color.White,
      fontWeight = FontWeight.SemiBold,
    )
  }
}
