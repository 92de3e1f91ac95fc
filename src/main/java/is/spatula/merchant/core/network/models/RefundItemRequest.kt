/*
 * Serializable body carrying an order item id with the quantity and amount to refund.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class RefundItemRequest(
    val orderItemId: String,
    val quantity: Int,
    val amount: Int,
)
