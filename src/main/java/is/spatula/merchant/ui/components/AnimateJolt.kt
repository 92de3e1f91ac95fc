package `is`.spatula.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Springs the jolt back to rest.
internal suspend fun animateJolt(jolt: Animatable<Float, AnimationVector1D>) {
    // Targets 0f, so there is motion only if jolt starts away from rest.
    jolt.animateTo(0f, appleSpring(0.35f, 0.2f))
}
