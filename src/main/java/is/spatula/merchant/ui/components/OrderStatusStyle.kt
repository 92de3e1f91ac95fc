package `is`.spatula.merchant.ui.components

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color

/** Label and colors for an order status. */
data class OrderStatusStyle(
    @StringRes val labelRes: Int,
    val bg: Color,
    val fg: Color,
)
