/*
 * Draws the inside of the reprint button inside a RowScope, choosing between two layouts from a
 * flag fixed when the instance is built.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.textPrimary

// Content of the reprint button: a spinner while reprinting, otherwise icon and label.
internal class MarketplaceOrderSheetReprintContent(private val isReprinting: Boolean) {
  /**
   * Declared as a RowScope extension, so it can only be called from a Row-based scope, such as a
   * button's content lambda.
   */
  @Composable
  fun RowScope.Content() {
    // isReprinting is a private val, so the shown branch changes only when a new instance with a
    // different flag is composed.
    if (isReprinting) {
      // Sized to match the 16 dp icon that it replaces.
      androidx.compose.material3.CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
    } else {
      Icon(imageVector = Icons.Filled.Print, contentDescription = null, modifier = Modifier.size(16.dp), tint = textPrimary)
      // Spacing.sm separates the icon from the label, and the spinner branch has neither spacer
      // nor label.
      Spacer(modifier = Modifier.width(Spacing.sm))
      Text(text = stringResource(R.string.marketplace_reprint), color = textPrimary, fontWeight = FontWeight.SemiBold)
    }
  }
}
