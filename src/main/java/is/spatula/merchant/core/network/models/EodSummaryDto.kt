package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/** Order counts of the end-of-day report. */
@Serializable
data class EodSummaryDto(
    val totalOrders: Int = 0,
    val completedOrders: Int = 0,
    val cancelledOrders: Int = 0,
)
