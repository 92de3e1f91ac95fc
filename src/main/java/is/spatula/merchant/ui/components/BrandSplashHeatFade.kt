/*
 * Suspends while the heat animation eases from its current value down to 0.35 over 400 ms.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun heatFade(heat: Animatable<Float, AnimationVector1D>) {
    heat.animateTo(
        0.35f,
        tween(durationMillis = 400, easing = EaseOut),
    )
}
