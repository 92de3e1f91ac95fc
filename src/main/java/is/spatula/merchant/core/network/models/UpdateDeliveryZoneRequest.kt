/*
 * Serializable request carrying an optional active flag, fee and minimum order, each defaulting to
 * null.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class UpdateDeliveryZoneRequest(
    val isActive: Boolean? = null,
    val fee: Int? = null,
    val minimumOrder: Int? = null,
)
