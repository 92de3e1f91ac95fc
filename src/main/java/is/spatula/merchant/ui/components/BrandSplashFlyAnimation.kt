/*
 * Suspends while the fly value tweens from its current value to 1 over 420 ms with EaseInOut.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun brandSplashFlyAnimation(fly: Animatable<Float, AnimationVector1D>) {
    fly.animateTo(1f, tween(420, easing = EaseInOut))
}
