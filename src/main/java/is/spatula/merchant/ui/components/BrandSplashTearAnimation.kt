/*
 * Suspends while the tear value runs to 1 in a short 90 ms EaseOut tween, returning once it
 * settles.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun brandSplashTearAnimation(tear: Animatable<Float, AnimationVector1D>) {
    tear.animateTo(1f, animationSpec = tween(90, easing = EaseOut))
}
