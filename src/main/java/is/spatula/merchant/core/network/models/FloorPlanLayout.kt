/*
 * Decodes a floor plan payload; table positions come from the JSON key "tables", and absent fields
 * default to null or empty lists.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FloorPlanLayout(
    val plan: FloorPlanSummary? = null,
    @SerialName("tables")
    val positions: List<FloorTablePosition> = emptyList(),
    val objects: List<FloorObject> = emptyList(),
)
