package `is`.spatula.merchant.feature.main

import androidx.compose.ui.graphics.Color

/** Visual recipe for a store pill. [foreground]/[background] are pre-resolved Compose colours. */
data class StorePillVisual(
    val labelRes: Int,
    val foreground: Color,
    val background: Color,
)
