/*
 * When this composable leaves the composition, the dispose callback stops all notification sounds;
 * it renders no UI.
 */
package `is`.spatula.merchant.feature.takeover

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import `is`.spatula.merchant.core.notifications.NotificationSoundPlayer

@Composable
internal fun ScheduledBatchSound(
    soundPlayer: NotificationSoundPlayer,
) {
    DisposableEffect(Unit) {
        onDispose { soundPlayer.stopAll() }
    }
}
