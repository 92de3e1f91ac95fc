/*
 * Carries one order line item through kotlinx.serialization, with integer amounts plus optional
 * modifier, removed-ingredient, half-and-half and deal details.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing a key still decodes, with quantity falling
 * back to 1 and amounts to 0.
 */
@Serializable
data class OrderItemDto(
    val id: String = "",
    val productName: String = "",
    val quantity: Int = 1,
    val unitPrice: Int = 0,
    val totalPrice: Int = 0,
    val modifiers: List<OrderItemModifierDto> = emptyList(),
    val notes: String? = null,
    val variantName: String? = null,
    val removedIngredients: List<RemovedIngredientDto> = emptyList(),
    val refundedAmount: Int = 0,
    val halfLeftProductName: String? = null,
    val halfRightProductName: String? = null,
    val dealId: String? = null,
    val dealGroupId: String? = null,
    val isHalfHalf: Boolean = false,
    val modifiersTotal: Int = 0,
    val dealName: String? = null,
    val dealPrice: Int? = null,
    val variantUpchargeCents: Int? = null
)
