/*
 * Draws the inside of the push-notification button: a small spinner while a save is in progress,
 * otherwise the enable or disable label. Both branches pick their colour from isSubscribed,
 * secondary text when subscribed and white otherwise. This way the spinner matches the label it
 * temporarily replaces. The RowScope parameter is not used.
 */
package `is`.spatula.merchant.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.textSecondary

internal class PushNotificationsButtonContent(
    private val isSaving: Boolean,
    private val isSubscribed: Boolean,
) : @Composable (RowScope) -> Unit {

    @Composable
    override operator fun invoke(scope: RowScope) {
        // The saving state takes precedence, so the label is hidden whenever isSaving is true,
        // whatever the subscription state.
        if (isSaving) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = if (isSubscribed) textSecondary else Color.White,
            )
        } else {
            // A subscribed user sees the disable string and an unsubscribed user sees the enable
            // string.
            Text(
                text = stringResource(
                    if (isSubscribed) R.string.settings_push_disable
                    else R.string.settings_push_enable
                ),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                color = if (isSubscribed) textSecondary else Color.White,
            )
        }
    }
}
