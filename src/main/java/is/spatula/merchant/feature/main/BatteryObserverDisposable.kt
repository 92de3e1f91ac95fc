package `is`.spatula.merchant.feature.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Removes the battery lifecycle observer when the effect leaves the composition.
class BatteryObserverDisposable(
    private val batteryLifecycleOwner: LifecycleOwner,
    private val obs: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this the observer stays registered and keeps receiving events after the effect is
     * gone.
     */
    override fun dispose() { batteryLifecycleOwner.lifecycle.removeObserver(obs) }
}
