package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/** A table of the store's floor (GET foh/tables). */
@Serializable
data class DiningTable(
    val id: String = "",
    val name: String = "",
    val capacity: Int = 0,
    val status: String? = null,
    val floorPlanId: String? = null,
)
