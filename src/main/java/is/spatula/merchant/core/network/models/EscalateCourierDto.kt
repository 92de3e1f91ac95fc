package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Response of escalating an order to a courier.
 *
 * Every field is optional on the wire and falls back to its default when
 * absent. Amounts (`costCents`, `newCostCents`) are in minor currency units.
 */
@Serializable
data class EscalateCourierDto(
    val escalated: Boolean = false,
    val alreadyEscalated: Boolean = false,
    val costCents: Int = 0,
    val provider: String? = null,
    val shipdayOrderId: String? = null,
    val held: Boolean = false,
    val paymentPending: Boolean = false,
    val dispatchAt: String? = null,
    val clientSecret: String? = null,
    // Present only when the server reports a changed cost.
    val newCostCents: Int? = null,
)
