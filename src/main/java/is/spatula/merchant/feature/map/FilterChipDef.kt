/*
 * Holds a filter chip's label resource, optional status key and optional dot colour.
 */
package `is`.spatula.merchant.feature.map

import androidx.compose.ui.graphics.Color

internal data class FilterChipDef(
    val labelRes: Int,
    val statusKey: String?,
    val dotColor: Color?,
)
