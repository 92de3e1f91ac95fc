/*
 * Animates the shared heat value down to zero as one suspending step.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Fades the heat out over 200ms. */
internal suspend fun fadeHeat(heat: Animatable<Float, AnimationVector1D>) {
    // Suspends until zero is reached; another animateTo on this animatable cancels it first.
    heat.animateTo(0f, tween(200))
}
