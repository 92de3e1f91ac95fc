package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/** Revenue of the end-of-day report, in minor units. */
@Serializable
data class EodRevenueDto(
    val subtotal: Int = 0,
    val tax: Int = 0,
    val deliveryFees: Int = 0,
    val discounts: Int = 0,
    val tips: Int = 0,
    val netTotal: Int = 0,
    val taxBreakdown: List<EodTaxBreakdownEntry> = emptyList(),
)
