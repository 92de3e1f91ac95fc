/*
 * Serializable data for one order-item modifier entry; the fields work as a flat record with no
 * behavior of their own.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking a key still decodes: quantity becomes 1, price 0,
 * the strings null.
 */
@Serializable
data class OrderItemModifierDto(
    val modifierName: String? = null,
    val name: String? = null,
    val value: String? = null,
    val price: Int = 0,
    val quantity: Int = 1,
    val halfSide: String? = null,
    val modifierGroupName: String? = null,
    val note: String? = null
)
