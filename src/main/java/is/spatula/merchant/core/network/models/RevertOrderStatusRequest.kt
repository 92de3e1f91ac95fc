/*
 * Serializable request body pairing a status string with an optional reason that defaults to null.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class RevertOrderStatusRequest(
    val status: String,
    val reason: String? = null,
)
