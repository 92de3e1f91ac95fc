package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/** The refund the server made. */
@Serializable
data class RefundDto(
    val id: String = "",
    val amount: Int = 0,
    val status: String? = null,
    val reason: String? = null,
)
