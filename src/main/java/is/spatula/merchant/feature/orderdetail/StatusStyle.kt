/*
 * Holds a status label's string resource id with its background and foreground colours.
 */
package `is`.spatula.merchant.feature.orderdetail

import androidx.compose.ui.graphics.Color

internal data class StatusStyle(
    val labelRes: Int,
    val bg: Color,
    val fg: Color,
)
