/*
 * Runs the step once on press with a haptic tick, then repeats it on a launched coroutine while
 * the press is held, and cancels that coroutine once tryAwaitRelease returns.
 */
package `is`.spatula.merchant.feature.takeover

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun PressGestureScope.pressStep(
  offset: Offset,
  haptics: HapticFeedback,
  scope: CoroutineScope,
  step: State<() -> Unit>,
) {
  step.value()
  haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
  // Keep stepping while held, speeding up until the minimum interval
  val job =
    scope.launch {
      delay(450)
      var delayMs = 140L
      while (true) {
        step.value()
        delay(delayMs)
        // Intervals shrink 140, 130, 120 ms and so on, reaching the 50 ms floor after nine
        // repeats.
        delayMs = (delayMs - 10L).coerceAtLeast(50L)
      }
    }
  tryAwaitRelease()
  job.cancel()
}
