/*
 * Carries a receipt template summary: id and name are required when decoding, while renderMode
 * defaults to image and updatedAt to null.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptTemplateSummaryDto(
    val id: String,
    val name: String,
    val renderMode: String = "image",
    val updatedAt: String? = null
)
