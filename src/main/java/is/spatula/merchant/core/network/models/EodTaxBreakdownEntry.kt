/*
 * Serializable tax entry whose missing fields decode as zero or an empty label.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class EodTaxBreakdownEntry(
    val rateBp: Int = 0,
    val rateLabel: String = "",
    val totalTax: Int = 0,
)
