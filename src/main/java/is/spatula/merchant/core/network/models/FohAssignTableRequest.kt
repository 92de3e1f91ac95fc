/*
 * Serializable request body carrying only the identifier of the table to assign.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class FohAssignTableRequest(
    val tableId: String,
)
