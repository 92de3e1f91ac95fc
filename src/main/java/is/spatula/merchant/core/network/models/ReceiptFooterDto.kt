/*
 * Serializable receipt footer settings; any missing key decodes to its default, leaving the footer
 * disabled at size 14 with empty text.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptFooterDto(
    val enabled: Boolean = false,
    val fontSize: Int = 14,
    val subToggles: Map<String, Boolean> = emptyMap(),
    val text: String = "",
)
