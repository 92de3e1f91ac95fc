package `is`.spatula.merchant.core.printing.receipt

import kotlinx.serialization.Serializable

/** The customer block of a receipt; every field may be missing in the payload. */
@Serializable
data class ReceiptCustomer(
    val firstName: String = "",
    val lastName: String = "",
    val phone: String? = null,
    val email: String? = null,
)
