package `is`.spatula.merchant.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Named elevation levels for surfaces.
 */
object Elevation {
    /** No shadow. */
    val flat: Dp = 0.dp

    /** A barely-there lift, for a card that must read just above a neighbor. */
    val card: Dp = 2.dp

    /** A raised surface. */
    val raised: Dp = 6.dp

    /** The strongest elevation. */
    val sheet: Dp = 12.dp
}
