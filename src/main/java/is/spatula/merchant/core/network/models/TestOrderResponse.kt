/*
 * Serializable order response; when the id or number is missing, it decodes to an empty string or
 * zero.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class TestOrderResponse(
    val orderId: String = "",
    val orderNumber: Int = 0,
)
