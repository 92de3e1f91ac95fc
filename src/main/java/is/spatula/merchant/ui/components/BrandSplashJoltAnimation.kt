/*
 * Suspends until the jolt value springs back to rest at 0 under appleSpring(1f, 0.2f).
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun brandSplashJoltAnimation(jolt: Animatable<Float, AnimationVector1D>) {
    jolt.animateTo(0f, appleSpring(1f, 0.2f))
}
