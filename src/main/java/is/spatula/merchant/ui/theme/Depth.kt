package `is`.spatula.merchant.ui.theme

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Depth via the stock Modifier.shadow() with tinted ambient/spot colors.

private val LiftAmbient = Color(0x400F1C2E)
/**
 * Same tint as LiftAmbient at about 65% alpha (0xA6) versus 25% (0x40), so the directional shadow
 * reads darker.
 */
private val LiftSpot = Color(0xA60F1C2E)

/** Soft lift shadow. Use on cards. */
fun Modifier.softLift(
    shape: Shape,
    elevation: Dp = 8.dp,
): Modifier = shadow(elevation, shape, ambientColor = LiftAmbient, spotColor = LiftSpot)
