/*
 * Serializable label and value pair; each falls back to an empty string when JSON omits it.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class OrderCustomFieldDto(
    val label: String = "",
    val value: String = ""
)
