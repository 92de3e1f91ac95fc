/*
 * Holds one active delivery order as a kotlinx.serialization data class. Every property has a
 * default, so a field missing from the input takes its default: an empty orderId, zero numbers,
 * status "pending", false pickedUp, or null.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ActiveDeliveryDto(
    val orderId: String = "",
    val orderNumber: Int = 0,
    val shortCode: String? = null,
    val status: String = "pending",
    val customerName: String? = null,
    val customerPhone: String? = null,
    val driverName: String? = null,
    val assignedDriverId: String? = null,
    val deliveryAddress: DeliveryAddressDto? = null,
    val pickedUp: Boolean = false,
    val pickedUpAt: String? = null,
    val assignedAt: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val total: Int = 0,
    val paymentStatus: String? = null,
    val estimatedReadyAt: String? = null,
)
