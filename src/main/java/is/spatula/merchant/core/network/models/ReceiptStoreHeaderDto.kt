/*
 * Holds a receipt's store header settings and store details; fields missing from the JSON decode
 * to enabled, font size 18, no toggles and blank strings.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptStoreHeaderDto(
    val enabled: Boolean = true,
    val fontSize: Int = 18,
    /** Per-section sub-element toggles. */
    val subToggles: Map<String, Boolean> = emptyMap(),
    // Store-level fields
    val storeName: String = "",
    val abn: String = "",
    val platformName: String = "",
)
