/*
 * Holds a serializable settings record: an enabled flag, font size, named boolean sub-toggles, and
 * phone, email and website text.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Each field has a default, so keys missing from decoded input become false, 14, an empty map or
 * empty strings.
 */
@Serializable
data class ReceiptContactDetailsDto(
    val enabled: Boolean = false,
    val fontSize: Int = 14,
    val subToggles: Map<String, Boolean> = emptyMap(),
    val phone: String = "",
    val email: String = "",
    val website: String = "",
)
