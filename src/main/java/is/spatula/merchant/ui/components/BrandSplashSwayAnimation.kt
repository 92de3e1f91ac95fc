/*
 * Suspends until the sway value springs back to rest at 0 under appleSpring(1f, 0.25f).
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun brandSplashSwayAnimation(sway: Animatable<Float, AnimationVector1D>) {
    sway.animateTo(0f, appleSpring(1f, 0.25f))
}
