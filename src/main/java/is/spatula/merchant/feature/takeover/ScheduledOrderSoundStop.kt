/*
 * Renders nothing and only calls stopAll on the sound player once this composable is removed from
 * the composition.
 */
package `is`.spatula.merchant.feature.takeover

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import `is`.spatula.merchant.core.notifications.NotificationSoundPlayer

@Composable
internal fun ScheduledOrderSound(
    soundPlayer: NotificationSoundPlayer,
) {
    DisposableEffect(Unit) {
        onDispose { soundPlayer.stopAll() }
    }
}
