/*
 * Serializable request body for changing whether a store accepts orders and its pause settings;
 * every field defaults to null.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class UpdateStoreRequest(
    val isAcceptingOrders: Boolean? = null,
    val pauseUntil: String? = null,
    val pauseReason: String? = null,
    val pausedServices: List<String>? = null,
)
