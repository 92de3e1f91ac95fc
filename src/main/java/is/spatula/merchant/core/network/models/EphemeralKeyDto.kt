/*
 * Serializable customer id, ephemeral key secret and publishable key; fields absent from decoded
 * input keep their defaults.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class EphemeralKeyDto(
    val customerId: String = "",
    val ephemeralKeySecret: String = "",
    val publishableKey: String = "",
)
