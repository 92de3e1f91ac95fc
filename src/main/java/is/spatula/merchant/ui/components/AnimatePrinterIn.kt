package `is`.spatula.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Springs the printer progress up to full.
internal suspend fun animatePrinterIn(printerIn: Animatable<Float, AnimationVector1D>) {
    // Suspends until the spring settles at 1f, so it has no fixed duration.
    printerIn.animateTo(1f, appleSpring(1f, 0.45f))
}
