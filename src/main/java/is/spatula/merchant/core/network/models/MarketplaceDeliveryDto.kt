package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Current driver snapshot for an order. All fields optional.
 */
@Serializable
data class MarketplaceDeliveryDto(
    val courierName: String? = null,
    val courierPhone: String? = null,
    val courierPhonePin: String? = null,
    val vehicle: String? = null,
    val trackingUrl: String? = null,
    val status: String? = null,
    val pickupEtaAt: String? = null,
    val etaAt: String? = null,
)
