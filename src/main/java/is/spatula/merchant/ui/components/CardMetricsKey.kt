package `is`.spatula.merchant.ui.components

import androidx.compose.ui.unit.Dp

/**
 * The inputs that determine the measured [CardMetrics]: the window, its
 * density and font scale, the selection mode and the card's labels.
 */
internal data class CardMetricsKey(
    val width: Dp,
    val density: Float,
    val fontScale: Float,
    val selectionMode: Boolean,
    val captions: List<String>,
    val longLabels: List<String>,
    val shortLabels: List<String>,
    val figureSamples: List<String>,
)
