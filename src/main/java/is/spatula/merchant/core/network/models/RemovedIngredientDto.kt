/*
 * Serializable id-and-name pair; either field missing from the input decodes to an empty string.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class RemovedIngredientDto(
    val id: String = "",
    val name: String = ""
)
