/*
 * Packs the splash screen's coroutine scope, skip flag, animation values, visibility flags and
 * completion callback into a no-argument function object. Invoking it hands all of them, in fixed
 * order, to startSplash.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing () -> Unit lets this object be passed wherever a plain callback is expected.
 */
class SplashStartAction(
    private val scope: CoroutineScope,
    private val skipAnimation: Boolean,
    private val ambient: Animatable<Float, AnimationVector1D>,
    private val flecks: Animatable<Float, AnimationVector1D>,
    private val jolt: Animatable<Float, AnimationVector1D>,
    private val heat: Animatable<Float, AnimationVector1D>,
    private val heatVisible: MutableState<Boolean>,
    private val led: Animatable<Float, AnimationVector1D>,
    private val printerIn: Animatable<Float, AnimationVector1D>,
    private val fly: Animatable<Float, AnimationVector1D>,
    private val flyVisible: MutableState<Boolean>,
    private val sparkle: Animatable<Float, AnimationVector1D>,
    private val pulse: Animatable<Float, AnimationVector1D>,
    private val onComplete: () -> Unit
) : () -> Unit {
    override operator fun invoke() {
        // Most arguments share the type Animatable<Float, AnimationVector1D>, so swapping two of
        // them would still compile but drive the wrong animation.
        startSplash(
            scope, skipAnimation, ambient, flecks, jolt, heat, heatVisible, led,
            printerIn, fly, flyVisible, sparkle, pulse, onComplete,
        )
    }
}
