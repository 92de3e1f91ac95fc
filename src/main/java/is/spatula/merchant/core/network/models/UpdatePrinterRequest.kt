package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/** A partial printer update: only the fields that are set are sent (explicitNulls is off). */
@Serializable
data class UpdatePrinterRequest(
    val name: String? = null,
    val ipAddress: String? = null,
    val port: Int? = null,
    val paperWidth: Int? = null,
    val receiptTemplateIds: List<String>? = null,
    val autoPrint: Boolean? = null,
    val printReceipt: Boolean? = null,
    val printKitchenTicket: Boolean? = null,
    val printCopies: Int? = null,
)
