/*
 * Serializable receipt QR settings; missing keys decode as disabled, font size 14, and an empty
 * map and strings.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptCustomQrDto(
    val enabled: Boolean = false,
    val fontSize: Int = 14,
    val subToggles: Map<String, Boolean> = emptyMap(),
    val url: String = "",
    val label: String = "",
)
