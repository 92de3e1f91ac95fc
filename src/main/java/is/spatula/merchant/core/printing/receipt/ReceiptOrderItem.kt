package `is`.spatula.merchant.core.printing.receipt

import kotlinx.serialization.Serializable

/**
 * Line item in a receipt print.
 */
@Serializable
data class ReceiptOrderItem(
    val productName: String = "",
    val variantName: String? = null,
    val quantity: Int = 1,
    val unitPrice: Int = 0,
    val modifiersTotal: Int = 0,
    val totalPrice: Int = 0,
    val notes: String? = null,
    val removedIngredients: List<ReceiptRemoval>? = null,
    val isHalfHalf: Boolean = false,
    val halfLeftProductName: String? = null,
    val halfRightProductName: String? = null,
    val dealGroupId: String? = null,
    val dealName: String? = null,
    val dealPrice: Int? = null,
    val dealSavings: Int? = null,
    /**
     * Variant-only upcharge.
     */
    val variantUpcharge: Int? = null,
    /**
     * Modifiers attached to this line.
     */
    val modifiers: List<ReceiptModifier>? = null,
)
