package `is`.spatula.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

// Runs the flecks progress linearly up to full.
internal suspend fun animateFlecks(flecks: Animatable<Float, AnimationVector1D>) {
    // Constant speed over 620 ms: starting from 0f, the value is about 0.5f at 310 ms.
    flecks.animateTo(1f, tween(620, easing = LinearEasing))
}
