package `is`.spatula.merchant.feature.takeover

import androidx.compose.runtime.DisposableEffectResult
import `is`.spatula.merchant.core.notifications.NotificationSoundPlayer

// Stops all notification sounds when the effect leaves the composition.
class SoundPlayerDisposable(
  private val soundPlayer: NotificationSoundPlayer,
) : DisposableEffectResult {
  /**
   * Compose also calls this when the effect's keys change, before restarting.
   */
  override fun dispose() = soundPlayer.stopAll()
}
