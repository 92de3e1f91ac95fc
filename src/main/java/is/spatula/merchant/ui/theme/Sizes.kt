/*
 * Holds fixed dp sizes for controls, cards, the navigation rail and pane widths. These are plain
 * values. Nothing here ties a min to its max or a narrow variant to its regular size, so changing
 * one value does not change the others.
 */
package `is`.spatula.merchant.ui.theme

import androidx.compose.ui.unit.dp

// Touch targets, fixed component sizes, and layout widths.
object Sizes {
    /**
     * touchTarget and buttonHeight are both 44 dp but are separate values, so changing one leaves
     * the other as it is.
     */
    val touchTarget = 44.dp
    val buttonHeight = 44.dp
    val buttonHeightLarge = 56.dp

    val timerRing = 50.dp
    val statusSpine = 5.dp

    val orderCardSpine = 4.dp

    val orderCardSkeletonHeight = 76.dp

    val navRailWidth = 72.dp
    val railItemWidth = 52.dp
    val railItemHeight = 50.dp
    val railMark = 38.dp
    val railBadge = 16.dp

    /**
     * The list pane range is 360 to 560 dp, and the detail pane has a minimum of 400 dp.
     */
    val listPaneMin = 360.dp
    val listPaneMax = 560.dp
    val detailPaneMin = 400.dp

    val orderCardExpansive = 600.dp
    val orderCardComfortable = 480.dp

    val cardTextColumnMin = 180.dp
    val orderListMaxWidth = 720.dp
    val cardTimerColumn = 74.dp
    val cardTimerColumnNarrow = 64.dp
    /**
     * The timer column widths are 64 dp narrow, 74 dp regular and at most 96 dp.
     */
    val cardTimerColumnMax = 96.dp
    val cardProgressBar = 3.dp
    val cardPrintTile = 40.dp
    val cardPrintTileNarrow = 38.dp
    val cardCtaHeight = 40.dp
    val cardCtaMinWidth = 88.dp
    val pauseButtonHeight = 32.dp

    /**
     * Dp holds a Float, so a fractional 2.5 dp is allowed.
     */
    val tabUnderline = 2.5.dp

    val detailBackTile = 40.dp
    val detailIconTile = 42.dp
    val emptyPaneIcon = 64.dp
    val paymentBannerHeight = 40.dp
    val detailCtaHeight = 52.dp
    val detailSecondaryHeight = 42.dp
    val statusDot = 9.dp
    val timelineDot = 17.dp
    val qtyTile = 28.dp

    val courierStepDot = 12.dp

    val liveDot = 7.dp

    val tabBarMaxWidth = 520.dp
    val segmentedTrackMax = 420.dp
}
