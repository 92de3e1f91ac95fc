/*
 * Jumps jolt to 1.2 instantly, cancelling any animation running on it, then suspends until the
 * appleSpring spring returns it to 0.
 */
package `is`.spatula.merchant.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Settle: +1.2 back to rest.
internal suspend fun joltSettle(jolt: Animatable<Float, AnimationVector1D>) {
    jolt.snapTo(1.2f)
    jolt.animateTo(0f, appleSpring(0.3f, 0.12f))
}
