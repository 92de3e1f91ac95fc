/*
 * Delivery address for kotlinx serialization; every field defaults to null, so a missing key
 * decodes as null.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryAddressDto(
    val address: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val tableNumber: String? = null,
)
