package `is`.spatula.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Rebound: snap to -1.6, then spring back to 0.
private suspend fun joltRecoil(jolt: Animatable<Float, AnimationVector1D>) {
    // The jump is instant, so the spring always starts from -1.6.
    jolt.snapTo(-1.6f)
    jolt.animateTo(0f, appleSpring(0.3f, 0.14f))
}
