package `is`.spatula.merchant.feature.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Lifecycle observer disposal hook: removes the observer from the
 * owner's lifecycle when the effect leaves the composition.
 */
class BatteryOptimizationDisposable(
  internal val lifecycleOwner: LifecycleOwner,
  internal val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  /**
   * Without this removal, the observer stays registered and keeps receiving events for the owner's
   * whole lifecycle.
   */
  override fun dispose() {
    lifecycleOwner.lifecycle.removeObserver(observer)
  }
}
