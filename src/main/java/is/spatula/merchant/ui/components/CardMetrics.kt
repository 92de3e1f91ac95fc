package `is`.spatula.merchant.ui.components

import androidx.compose.ui.unit.Dp

/**
 * Measured geometry of the card, in dp.
 */
internal class CardMetrics(
    val tight: Boolean,
    val expansive: Boolean,
    val padH: Dp,
    val gap: Dp,
    val printTile: Dp,
    val timerWidth: Dp,
    val ctaWidth: Dp,
    val content: Dp,
    val stacked: Boolean,
    private val labelWidth: Map<Int, Dp>,
) {
    /** Whether the measured width of [label] fits in [room]; unmeasured labels count as infinitely wide. */
    fun fits(label: Int, room: Dp): Boolean =
        (labelWidth[label] ?: Dp.Infinity) <= room
}
