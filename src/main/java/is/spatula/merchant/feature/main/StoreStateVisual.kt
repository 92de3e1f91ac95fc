/*
 * Groups three Compose colors (dot, background, foreground) into a class visible only within this
 * file.
 */
package `is`.spatula.merchant.feature.main

import androidx.compose.ui.graphics.Color

private data class StoreStateVisual(
    val dot: Color,
    val background: Color,
    val foreground: Color,
)
