package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/** New booking status, with the reason when it is a cancellation. */
@Serializable
data class UpdateBookingStatusRequest(
    val status: String,
    val reason: String? = null,
)
