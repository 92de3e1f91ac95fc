package `is`.spatula.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// Eases the heat progress up to full.
internal suspend fun animateHeatIn(heat: Animatable<Float, AnimationVector1D>) {
    // Takes 320 ms starting from heat's current value, which need not be zero.
    heat.animateTo(1f, tween(320, easing = EaseOut))
}
