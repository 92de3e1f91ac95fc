package `is`.spatula.merchant.core.printing.receipt

import kotlinx.serialization.Serializable

/**
 * Store block of the receipt payload.
 *
 * Every field has a default; optional fields default to `null`, while
 * [ReceiptStore.currency], [ReceiptStore.locale] and [ReceiptStore.country]
 * default to Australian values.
 */
@Serializable
data class ReceiptStore(
    val name: String = "",
    val address: String? = null,
    val phone: String? = null,
    val domain: String? = null,
    val currency: String = "AUD",
    val locale: String = "en-AU",
    val country: String = "AU",
    val taxName: String? = null,
    val logoDataUrl: String? = null,
)
