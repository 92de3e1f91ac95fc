package `is`.spatula.merchant.feature.bookings

import androidx.compose.ui.graphics.Color

/**
 * Colored pill style: background [bg], foreground [fg] and the [label] text.
 */
internal data class ChipStyle(val bg: Color, val fg: Color, val label: String)
