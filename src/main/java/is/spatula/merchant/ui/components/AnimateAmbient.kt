package `is`.spatula.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// Eases the ambient progress up to full.
internal suspend fun animateAmbient(ambient: Animatable<Float, AnimationVector1D>) {
    // Suspends about 600 ms, or less if a newer animation on ambient cancels this one.
    ambient.animateTo(1f, tween(600, easing = EaseOut))
}
