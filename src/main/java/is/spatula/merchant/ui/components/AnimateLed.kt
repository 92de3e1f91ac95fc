package `is`.spatula.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// Quickly brings the LED progress up to full.
internal suspend fun animateLed(led: Animatable<Float, AnimationVector1D>) {
    // At 120 ms this is the shortest tween among these steps.
    led.animateTo(1f, tween(120, easing = EaseOut))
}
