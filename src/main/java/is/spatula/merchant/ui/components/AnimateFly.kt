package `is`.spatula.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// Moves the fly progress from start to end.
internal suspend fun animateFly(fly: Animatable<Float, AnimationVector1D>) {
    // Takes 820 ms, and EaseInOut slows both the start and the end.
    fly.animateTo(1f, tween(820, easing = EaseInOut))
}
