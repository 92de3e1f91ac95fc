package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/** A selected modifier on a marketplace order line. */
@Serializable
data class MarketplaceModifier(
    val name: String = "",
    val quantity: Int = 0,
    val price: Int = 0,
)
