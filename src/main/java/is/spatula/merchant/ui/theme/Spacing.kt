/*
 * Holds spacing values in dp: a general scale from 2 to 24 dp, then named gaps and paddings for
 * lists, cards and controls. Some names share a value, such as md and cardGap at 12 dp.
 */
package `is`.spatula.merchant.ui.theme

import androidx.compose.ui.unit.dp

// Spacing tokens.
object Spacing {
    val xxs = 2.dp
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 20.dp
    val xxl = 24.dp
    val listHorizontal = 16.dp
    val cardGap = 12.dp
    val cardPadding = 14.dp
    val tagGap = 7.dp
    val tagGapCard = 6.dp

    // Order-list rhythm.
    val hair = 3.dp
    val orderCardGap = 8.dp
    val listGutter = 10.dp

    // Order-card internals.
    val cardPaddingHorizontal = 11.dp
    /**
     * Narrow variants are smaller than their regular values: 10 against 11 here, and 9 against 11
     * for the row gap.
     */
    val cardPaddingHorizontalNarrow = 10.dp
    val cardPaddingVertical = 9.dp
    val cardRowGap = 11.dp
    val cardRowGapNarrow = 9.dp
    val controlGap = 9.dp
    val statsGap = 18.dp
    val blockGap = 11.dp
    val blockPaddingVertical = 11.dp
    val blockPaddingHorizontal = 13.dp
}
