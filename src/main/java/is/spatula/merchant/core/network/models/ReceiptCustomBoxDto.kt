package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Single-box custom-text receipt block.
 */
@Serializable
data class ReceiptCustomBoxDto(
    val enabled: Boolean = false,
    val fontSize: Int = 14,
    val subToggles: Map<String, Boolean> = emptyMap(),
    val title: String = "",
    val body: String = "",
)
