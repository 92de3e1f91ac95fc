package `is`.spatula.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// Brings the heat progress back down to zero.
internal suspend fun animateHeatOut(heat: Animatable<Float, AnimationVector1D>) {
    // Takes 300 ms with tween's default FastOutSlowInEasing, since no easing is given.
    heat.animateTo(0f, tween(300))
}
