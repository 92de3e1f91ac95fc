/*
 * Serializable receipt removal entry; id and name default to empty strings, and side defaults to
 * null.
 */
package `is`.spatula.merchant.core.printing.receipt

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptRemoval(val id: String = "", val name: String = "", val side: String? = null)
