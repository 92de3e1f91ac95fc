/*
 * Picks the trailing icon for the driver shifts settings row from a single loading flag, showing a
 * progress spinner or a refresh icon. It keeps no state, so the caller decides when loading starts
 * and ends.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.textSecondary

/**
 * Trailing-slot icon for the "Driver Shifts" row — a spinner
 * while loading, otherwise a refresh icon.
 */
@Composable
internal fun DriverShiftsSectionContent(isLoading: Boolean) {
  // While loading, the 16 dp spinner is drawn slightly smaller than the 18 dp icon, in the same
  // secondary text colour.
  if (isLoading) {
    CircularProgressIndicator(
      modifier = Modifier.size(16.dp),
      color = textSecondary,
      strokeWidth = 2.dp,
    )
  } else {
    // The refresh icon reuses the row title string as its accessibility label.
    Icon(
      imageVector = Icons.Default.Refresh,
      contentDescription = stringResource(R.string.settings_driver_shifts_title),
      modifier = Modifier.size(18.dp),
      tint = textSecondary,
    )
  }
}
