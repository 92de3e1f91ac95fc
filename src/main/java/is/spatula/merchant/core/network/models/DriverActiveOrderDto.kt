package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * An order currently active for the driver.
 */
@Serializable
data class DriverActiveOrderDto(
    val orderId: String = "",
    val orderNumber: Int = 0,
    val shortCode: String? = null,
    val status: String = "",
    val assignedAt: String? = null,
    val pickedUp: Boolean = false,
)
