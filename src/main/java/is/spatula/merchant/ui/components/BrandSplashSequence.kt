package `is`.spatula.merchant.ui.components

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The brand-splash reveal: runs the whole choreography as one suspend function
 *  against a set of shared animatables the component's layers read, then calls
 *  [onFinished]. */
internal suspend fun CoroutineScope.brandSplashSequence(
    led: Animatable<Float, AnimationVector1D>,
    ambient: Animatable<Float, AnimationVector1D>,
    printerIn: Animatable<Float, AnimationVector1D>,
    heat: Animatable<Float, AnimationVector1D>,
    ledColour: MutableIntState,
    jolt: Animatable<Float, AnimationVector1D>,
    feed: Animatable<Float, AnimationVector1D>,
    sway: Animatable<Float, AnimationVector1D>,
    taut: Animatable<Float, AnimationVector1D>,
    tear: Animatable<Float, AnimationVector1D>,
    flecks: Animatable<Float, AnimationVector1D>,
    present: Animatable<Float, AnimationVector1D>,
    leaving: MutableState<Boolean>,
    split: Animatable<Float, AnimationVector1D>,
    fly: Animatable<Float, AnimationVector1D>,
    view: View,
    onFinished: () -> Unit,
) {
    // Ambient glow and the printer sliding in run alongside the rest of the sequence.
    launch { ambientPulse(ambient) }
    launch { printerInSettle(printerIn) }
    // Gives the printer a head start before power-on, since the launches above don't block.
    delay(280)
    // Power on: the heat starts rising and the status LED blinks once, then
    // switches to its second colour.
    launch { heatRise(heat) }
    // The colour is set before the snap so the blink never shows the previous colour.
    ledColour.intValue = 1
    led.snapTo(1f)
    delay(110)
    led.snapTo(0f)
    delay(70)
    ledColour.intValue = 2
    launch { ledGlow(led) }
    launch { joltBump(jolt) }
    delay(180)
    // Paper feed: each step pulls the paper to its position with a jolt, a sway
    // and an LED pulse, then pauses for its gap.
    FEED.forEachIndexed { i, (pos, beat, gap) ->
        launch { feedJolt(jolt) }
        launch { feedSway(sway, i) }
        launch { feedLed(led) }
        // Suspends for the whole beat, so steps run in order while each step's launched effects
        // overlap it.
        feed.animateTo(pos, tween(beat, easing = EaseOut))
        // A zero gap chains the next pull straight on.
        if (gap > 0) delay(gap.toLong())
    }
    launch { swayDrift(sway) }
    launch { heatFall(heat) }
    delay(300)
    // The paper pulls taut, then tears with a haptic tick and a burst of flecks.
    launch { joltSettle(jolt) }
    taut.animateTo(1f, tween(160, easing = EaseOut))
    // CONFIRM needs API 30; older devices get KEYBOARD_TAP instead.
    view.performHapticFeedback(
        if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.KEYBOARD_TAP,
    )
    launch { flecksBurst(flecks) }
    launch { joltShake(jolt) }
    tear.animateTo(1f, tween(160, easing = EaseOut))
    // The receipt springs up into view while the heat settles.
    launch { heatSettle(heat) }
    present.animateTo(1f, appleSpring(0.85f, 0.5f, 0.01f))
    delay(220)
    // Marked before `split` moves, so the halves never part without it.
    leaving.value = true
    launch { flyAway(fly) }
    // Lets the fly-away lead the split by 100ms.
    delay(100)
    split.animateTo(1f, tween(860, easing = EaseInOut))
    // Reached only once split completes; cancelling the sequence earlier skips this call.
    onFinished()
}
