/*
 * Holds corner radii in dp and a RoundedCornerShape built from each, so callers can use either the
 * bare radius or a ready shape. Every shape reads a radius declared above it in the object.
 */
package `is`.spatula.merchant.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

// Corner radii, named by where they're used.
object Radius {
    val tag = 6.dp
    val tile = 8.dp
    val chip = 10.dp
    val control = 11.dp
    val controlNarrow = 9.dp
    val button = 12.dp
    val card = 13.dp
    val orderCard = 14.dp
    val sheet = 20.dp
    val pill = 999.dp

    val tagShape = RoundedCornerShape(tag)
    val tileShape = RoundedCornerShape(tile)
    val chipShape = RoundedCornerShape(chip)
    val controlShape = RoundedCornerShape(control)
    val controlNarrowShape = RoundedCornerShape(controlNarrow)
    val buttonShape = RoundedCornerShape(button)
    val cardShape = RoundedCornerShape(card)
    val orderCardShape = RoundedCornerShape(orderCard)
    val sheetShape = RoundedCornerShape(sheet)
    /**
     * Compose limits each corner to half the shape's shorter side, so 999 dp gives fully round
     * ends at any height.
     */
    val pillShape = RoundedCornerShape(pill)
    // Only the top corners are rounded.
    val bottomSheetShape = RoundedCornerShape(topStart = sheet, topEnd = sheet)
}
