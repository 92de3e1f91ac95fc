/*
 * Holds one modifier line of a receipt as a serializable value, with defaults for every field.
 */
package `is`.spatula.merchant.core.printing.receipt

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization lets decoded input omit any field, which then takes its default, such as
 * quantity 1.
 */
@Serializable
data class ReceiptModifier(
    val modifierGroupName: String = "",
    val modifierName: String = "",
    val price: Int = 0,
    val quantity: Int = 1,
    val halfSide: String? = null,
    val note: String? = null,
)
