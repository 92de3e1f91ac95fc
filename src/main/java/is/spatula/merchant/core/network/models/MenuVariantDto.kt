/*
 * Holds one product variant's name, price, active and default flags, pause time and sort position
 * for kotlinx.serialization.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when the input omits any field.
 */
@Serializable
data class MenuVariantDto(
    val id: String = "",
    val productId: String = "",
    val name: String = "",
    val price: Int = 0,
    val isActive: Boolean = true,
    val isDefault: Boolean = false,
    val pausedUntil: String? = null,
    val sortOrder: Int = 0,
)
