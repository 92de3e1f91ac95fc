package `is`.spatula.merchant.core.printing.receipt

import kotlinx.serialization.Serializable

/** Delivery and address information for a receipt. */
@Serializable
data class ReceiptDelivery(
    val direction: String? = null,
    val distanceKm: Double? = null,
    val address: String? = null,
    val addressNotes: String? = null,
    val qrUrl: String? = null,
)
