/*
 * Stateless Compose content for a button row that shows either a white progress spinner or a white
 * icon and label, chosen by one flag; the caller owns isPausing and triggers recomposition when it
 * changes.
 */
package `is`.spatula.merchant.feature.menu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.Spacing

// Button content of the pause sheet: a spinner while pausing, otherwise a play icon with the resume label.
@Composable
internal fun RowScope.PauseItemSheetButtonContent(isPausing: Boolean) {
    // Spinner and icon share the 16.dp size and white color, so the swap keeps the same leading
    // look.
    if (isPausing) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        // The null contentDescription keeps accessibility services from reading the icon; the Text
        // below carries the label.
        Icon(
            imageVector = Icons.Outlined.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.White,
        )
        // The Spacing.xs gap exists only in this branch, between icon and label.
        Spacer(
            modifier = Modifier.width(Spacing.xs),
        )
        // The label is localized through stringResource, so it follows the device language.
        Text(
            text = stringResource(R.string.menu_pill_resume),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
