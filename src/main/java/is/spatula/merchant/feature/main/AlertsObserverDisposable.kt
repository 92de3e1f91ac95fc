package `is`.spatula.merchant.feature.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes the order-alerts lifecycle observer when the effect leaves the composition. */
class AlertsObserverDisposable(
    private val alertsLifecycleOwner: LifecycleOwner,
    private val obs: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Must remove the same observer instance that was added, or the lifecycle keeps it registered
     * after the effect ends.
     */
    override fun dispose() {
        alertsLifecycleOwner.lifecycle.removeObserver(obs)
    }
}
