/*
 * Carries a decoded receipt template configuration plus its store and logo details.
 */
package `is`.spatula.merchant.core.network.models

import `is`.spatula.merchant.core.printing.receipt.ReceiptStore
import `is`.spatula.merchant.core.printing.receipt.ReceiptTemplate
import kotlinx.serialization.Serializable

/**
 * Absent JSON keys fall back to null, or to "image" for renderMode.
 */
@Serializable
data class ReceiptTemplateConfigResponse(
    val config: ReceiptTemplate? = null,
    val renderMode: String = "image",
    val updatedAt: String? = null,
    val store: ReceiptStore? = null,
    val logoUrl: String? = null,
)
