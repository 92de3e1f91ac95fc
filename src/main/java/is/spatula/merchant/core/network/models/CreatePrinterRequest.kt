package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A new printer; the parameter names are the wire names its callers use. */
@Serializable
data class CreatePrinterRequest(
    val name: String,
    @SerialName("connectionType") val connection_type: String? = null,
    @SerialName("ipAddress") val ip_address: String? = null,
    val port: Int? = null,
    @SerialName("paperWidth") val paper_width: Int = 80,
    @SerialName("isActive") val is_active: Boolean = true,
    @SerialName("receiptTemplateId") val receipt_template_id: String? = null,
)
