/*
 * Holds one serializable order line with modifiers and notes; every property has a default, so
 * kotlinx decoding fills any key the payload leaves out.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class MarketplaceOrderLine(
    val name: String = "",
    val quantity: Int = 0,
    val unitPrice: Int = 0,
    val totalPrice: Int = 0,
    val modifiers: List<MarketplaceModifier> = emptyList(),
    val specialInstructions: String? = null,
    val allergyNotes: String? = null,
    val containsAlcohol: Boolean = false,
)
