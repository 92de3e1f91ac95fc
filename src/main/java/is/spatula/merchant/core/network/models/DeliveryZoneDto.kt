/*
 * Delivery zone for kotlinx serialization; missing keys decode to an empty id and name, zero fee
 * and minimum, null estimated time, and active.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryZoneDto(
    val id: String = "",
    val name: String = "",
    val fee: Int = 0,
    val minimumOrder: Int = 0,
    val estimatedTime: Int? = null,
    val isActive: Boolean = true,
)
