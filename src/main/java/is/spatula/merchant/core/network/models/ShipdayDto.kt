package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Shipday dispatch state for an order.
 *
 * All fields default to null, so payloads missing any of the keys still
 * deserialize.
 */
@Serializable
data class ShipdayDto(
    val syncStatus: String? = null,
    val statusMessage: String? = null,
    val courierName: String? = null,
    val courierPhone: String? = null,
    val courierRestaurantPhone: String? = null,
    val courierRestaurantPin: String? = null,
    val courierVehicle: String? = null,
    val courierPlate: String? = null,
    val trackingUrl: String? = null,
    val assignedAt: String? = null,
    val lastStatusAt: String? = null,
    val courierCompany: String? = null,
    val etaAt: String? = null,
    val expectedDeliveryAt: String? = null,
    val provider: String? = null
) {
    /** [statusMessage] upper-cased with underscores removed, or null when blank. */
    val courierEvent: String?
        get() = statusMessage
            ?.uppercase()
            ?.replace("_", "")
            ?.takeIf { it.isNotBlank() }
}
