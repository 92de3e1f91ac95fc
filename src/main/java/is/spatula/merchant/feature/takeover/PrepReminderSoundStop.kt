/*
 * Calls stopAll on the notification sound player when this composable leaves the composition; it
 * draws nothing.
 */
package `is`.spatula.merchant.feature.takeover

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import `is`.spatula.merchant.core.notifications.NotificationSoundPlayer

@Composable
internal fun PrepReminderSound(
    soundPlayer: NotificationSoundPlayer,
) {
    DisposableEffect(Unit) {
        onDispose { soundPlayer.stopAll() }
    }
}
