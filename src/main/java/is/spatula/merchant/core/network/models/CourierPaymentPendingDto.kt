package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Payment state of a courier. Lifecycle fields default to null; [costCents] is Int cents
 * and defaults to 0.
 */
@Serializable
data class CourierPaymentPendingDto(
    val costCents: Int = 0,
    val requestedAt: String? = null,
    val failedAt: String? = null,
    val failureCode: String? = null,
)
