package `is`.spatula.merchant.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer

/** How far a pressed control shrinks unless its caller says otherwise. */
private const val DefaultPressedScale = 0.96f

/**
 * Shrinks the element to [pressedScale] while [interactionSource] reports a press, springing back on
 * release. For controls that already own a click handler (buttons, text fields).
 */
fun Modifier.pressScale(
    interactionSource: MutableInteractionSource,
    pressedScale: Float = DefaultPressedScale,
): Modifier = composed {
    val pressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) pressedScale else 1f, spring(), label = "pressScale")
    graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}

/** A click with a press-shrink instead of a ripple; a disabled element neither shrinks nor clicks. */
fun Modifier.bounceClick(
    enabled: Boolean = true,
    pressedScale: Float = DefaultPressedScale,
    onClick: () -> Unit,
): Modifier = composed {
    val source = remember { MutableInteractionSource() }
    pressScale(source, if (enabled) pressedScale else 1f)
        .clickable(interactionSource = source, indication = null, enabled = enabled, onClick = onClick)
}

/** [bounceClick] with a long press; a null [onLongClick] leaves long presses to the tap. */
fun Modifier.bounceCombinedClick(
    pressedScale: Float = DefaultPressedScale,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
): Modifier = composed {
    val source = remember { MutableInteractionSource() }
    pressScale(source, pressedScale)
        .combinedClickable(interactionSource = source, indication = null, onLongClick = onLongClick, onClick = onClick)
}
