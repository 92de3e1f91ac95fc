/*
 * Serializable refund line record that links to a refund and, when set, to an order item.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts missing keys; refundType falls back to item.
 */
@Serializable
data class RefundLineItemDto(
    val id: String = "",
    val orderRefundId: String = "",
    val orderItemId: String? = null,
    val refundType: String = "item",
    val label: String = "",
    val amount: Int = 0,
    val createdAt: String = "",
)
