/*
 * Effect cleanup that calls stopAll on the given player when its disposable effect leaves
 * composition or restarts.
 */
package `is`.spatula.merchant.feature.takeover

import androidx.compose.runtime.DisposableEffectResult
import `is`.spatula.merchant.core.notifications.NotificationSoundPlayer

class NewOrderTakeoverSoundDisposable(
  private val soundPlayer: NotificationSoundPlayer
) : DisposableEffectResult {
  override fun dispose() {
    soundPlayer.stopAll()
  }
}
