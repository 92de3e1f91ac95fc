/*
 * Describes one serializable refund record: its total, optional reason and staff details, source
 * and refunded line items.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so kotlinx.serialization fills fields missing from input; a missing
 * source becomes "pos".
 */
@Serializable
data class RefundHistoryEntryDto(
    val id: String = "",
    val totalAmount: Int = 0,
    val reason: String? = null,
    val stripeRefundId: String? = null,
    val staffId: String? = null,
    val staffName: String? = null,
    val source: String = "pos",
    val createdAt: String = "",
    val items: List<RefundLineItemDto> = emptyList(),
)
