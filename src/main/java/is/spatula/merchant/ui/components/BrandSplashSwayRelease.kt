package `is`.spatula.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Release: sway springs back to rest.
private suspend fun swayRelease(sway: Animatable<Float, AnimationVector1D>) {
    // With no initialVelocity passed, the spring continues from sway's current velocity.
    sway.animateTo(0f, appleSpring(0.6f, 0.4f))
}
