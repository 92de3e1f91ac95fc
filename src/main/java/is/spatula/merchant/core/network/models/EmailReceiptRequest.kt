package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Request body for emailing a receipt. [to] is required; [email] is optional
 * and omitted from the output when null.
 */
@Serializable
data class EmailReceiptRequest(
    val to: String,
    val email: String? = null,
)
