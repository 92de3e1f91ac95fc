/*
 * Serializable item row; a missing name, quantity or revenue decodes as empty or zero.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class EodTopItemDto(
    val name: String = "",
    val quantity: Int = 0,
    val revenue: Int = 0,
)
