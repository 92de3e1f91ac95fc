package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/** The refunds of one order and what is left to refund. */
@Serializable
data class RefundHistoryDto(
    val refunds: List<RefundHistoryEntryDto> = emptyList(),
    val totalRefunded: Int = 0,
    val refundableAmount: Int = 0,
)
