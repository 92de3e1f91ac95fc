package `is`.spatula.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Springs the printer in to its seat. */
internal suspend fun settlePrinterIn(printerIn: Animatable<Float, AnimationVector1D>) {
    // Suspends until the spring settles at 1, the seated position.
    printerIn.animateTo(1f, appleSpring(1f, 0.25f))
}
