/*
 * Holds one menu modifier record for kotlinx.serialization encoding and decoding.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing a field decodes to that default instead of
 * failing.
 */
@Serializable
data class MenuModifierDto(
    val id: String = "",
    val name: String = "",
    val displayName: String? = null,
    val price: Int = 0,
    val isActive: Boolean = true,
    val noStock: Boolean = false,
    val pausedUntil: String? = null,
    val sortOrder: Int = 0,
)
