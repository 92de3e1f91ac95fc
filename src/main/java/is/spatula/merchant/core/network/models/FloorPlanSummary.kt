/*
 * Describes one floor plan; every field has a default, so absent JSON keys still decode.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class FloorPlanSummary(
    val id: String = "",
    val name: String = "",
    val isDefault: Boolean = false,
    val sortOrder: Int = 0,
)
