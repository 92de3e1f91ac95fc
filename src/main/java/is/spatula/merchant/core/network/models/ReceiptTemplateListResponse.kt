/*
 * Decodes receipt template summaries and an enabled flag; missing keys give an empty list and
 * false.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptTemplateListResponse(
    val templates: List<ReceiptTemplateSummaryDto> = emptyList(),
    val enabled: Boolean = false,
)
