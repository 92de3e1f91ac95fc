/*
 * Renders a settings group label as one full-width line of small, semi-bold, uppercase text in the
 * tertiary color, with 4dp padding at the start, top and bottom but none at the end.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.textTertiary

@Composable
fun SettingsGroupHeader(
  label: String, modifier: Modifier = Modifier,
) {
  // Caller modifiers are applied first, so they sit outside the width and padding set here.
  Text(
    label.uppercase(),
    modifier = modifier
      .fillMaxWidth()
      .padding(start = 4.dp, top = 4.dp, bottom = 4.dp),
    color = textTertiary,
    fontSize = FontSize.tag,
    fontWeight = FontWeight.SemiBold,
    letterSpacing = 0.6.sp,
  )
}
