package `is`.spatula.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// Drop: tilt the jolt to -1.4 with a short ease-out.
private suspend fun joltDrop(jolt: Animatable<Float, AnimationVector1D>) {
    // This eases from the current jolt value instead of snapping, and suspends for 160 ms.
    jolt.animateTo(
        -1.4f,
        tween(durationMillis = 160, easing = EaseOut),
    )
}
