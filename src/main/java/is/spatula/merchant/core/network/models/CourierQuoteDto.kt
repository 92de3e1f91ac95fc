package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a quote still decodes when keys are absent; missing numbers read
 * as zero.
 */
@Serializable
data class CourierQuoteDto(
    val costCents: Int = 0,
    val provider: String = "",
    val etaMinutes: Int = 0,

    /** Billing method reported with the quote; null when missing. */
    val billingMethod: String? = null,

    /** Lead time before pickup, in minutes; null when missing. */
    val pickupLeadMinutes: Int? = null,
)
