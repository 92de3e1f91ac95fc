package `is`.spatula.merchant.core.notifications

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Whether any activity of the app is on screen. Read from the push service's thread, so it asks
 * the process lifecycle rather than keeping its own flag.
 */
object AppForegroundState {
    fun isForeground(): Boolean =
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
}
