/*
 * Serializable request body for changing an order's status; every field except status is optional
 * and defaults to null.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The Kotlin property forceOverride is serialized under the JSON key override.
 */
@Serializable
data class UpdateOrderStatusRequest(
    val status: String,
    val prepTimeMinutes: Int? = null,
    val note: String? = null,
    val cancellationReason: String? = null,
    val pinVerificationToken: String? = null,
    @SerialName("override") val forceOverride: Boolean? = null,
)
