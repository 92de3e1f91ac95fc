package `is`.spatula.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.delay

// LED flash: dim for a moment, then full brightness.
private suspend fun ledFlash(led: Animatable<Float, AnimationVector1D>) {
    led.snapTo(0.4f)
    // The dim level is held 35 ms so it shows before full brightness.
    delay(35)
    led.snapTo(1f)
}
