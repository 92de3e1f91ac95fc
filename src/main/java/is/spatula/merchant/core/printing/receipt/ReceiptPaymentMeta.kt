/*
 * Serializable payment details for a receipt; both fields are optional and default to null when
 * absent.
 */
package `is`.spatula.merchant.core.printing.receipt

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptPaymentMeta(val last4: String? = null, val expiry: String? = null)
