/*
 * Holds a string resource label with its foreground and background Compose colors.
 */
package `is`.spatula.merchant.feature.orderdetail

import androidx.compose.ui.graphics.Color

data class StagePill(@androidx.annotation.StringRes val labelRes: Int, val fg: Color, val bg: Color)
