package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Response to an email-receipt request. [sent] tells whether the receipt was sent.
 */
@Serializable
data class EmailReceiptResponse(
    val sent: Boolean = false,
)
