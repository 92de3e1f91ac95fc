/*
 * Serializable refund body; items may be left out, but amount, reason and pinVerificationToken
 * must always be given.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class RefundRequest(
    val amount: Int,
    val reason: String,
    val items: List<RefundItemRequest>? = null,
    val pinVerificationToken: String
)
