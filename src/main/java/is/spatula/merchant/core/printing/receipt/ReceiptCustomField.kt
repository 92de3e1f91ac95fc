package `is`.spatula.merchant.core.printing.receipt

import kotlinx.serialization.Serializable

/** One checkout custom field (label and the customer's answer) printed on a receipt. */
@Serializable
data class ReceiptCustomField(
    val label: String = "",
    val value: String? = null,
)
