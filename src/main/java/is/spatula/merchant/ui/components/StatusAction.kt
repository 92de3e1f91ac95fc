package `is`.spatula.merchant.ui.components

import androidx.compose.ui.graphics.Color

/**
 * One possible kitchen action on an order: the long label ([labelRes]), the short verb
 * ([shortLabelRes]), the status it moves to, and its color.
 */
internal data class StatusAction(
    val labelRes: Int,
    val shortLabelRes: Int,
    val nextStatus: String,
    val color: Color,
)
