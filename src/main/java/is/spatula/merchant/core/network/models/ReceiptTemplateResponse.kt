/*
 * Carries a receipt template payload whose absent fields take defaults, so an empty JSON object
 * decodes as disabled, image mode, with no config.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptTemplateResponse(
    val config: ReceiptConfigDto? = null,
    val enabled: Boolean = false,
    val renderMode: String = "image",
    val updatedAt: String? = null
)
