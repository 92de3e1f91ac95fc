/*
 * Draws a 20 dp toggle icon for the sound preview, switching both the glyph and its tint on the
 * previewing flag.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.Primary
import `is`.spatula.merchant.ui.theme.TextSecondary

/** Shows a stop icon in the primary color while previewing, otherwise a play icon. */
@Composable
internal fun NotificationSoundIconContent(previewing: Boolean, resolvedLabel: String) {
    // The description is a string resource formatted with resolvedLabel, so screen readers hear
    // the sound's label; it stays the same in both states and only the glyph and tint change.
    Icon(
        imageVector = if (previewing) Icons.Default.Stop else Icons.Default.PlayArrow,
        contentDescription = stringResource(R.string.settings_sound_preview, resolvedLabel),
        modifier = Modifier.size(20.dp),
        tint = if (previewing) Primary else TextSecondary,
    )
}
