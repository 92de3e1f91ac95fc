package `is`.spatula.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Sway kick: animates from the current value back to 0, starting with the
// kick's own initialVelocity.
private suspend fun swayKick(sway: Animatable<Float, AnimationVector1D>, n: Int) {
    // n must be a valid KICKS index; the kick comes from velocity alone, since the target is rest.
    sway.animateTo(
        0f,
        appleSpring(0.32f, 0.6f),
        initialVelocity = KICKS[n],
    )
}
