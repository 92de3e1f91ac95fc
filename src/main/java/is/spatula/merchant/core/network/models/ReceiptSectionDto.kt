package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Fields missing from the JSON decode to these defaults: disabled, font size 14, no toggles.
 */
@Serializable
data class ReceiptSectionDto(
    val enabled: Boolean = false,
    val fontSize: Int = 14,
    /** Per-section sub-element toggles. */
    val subToggles: Map<String, Boolean> = emptyMap(),
)
