package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/** Request body for denying a marketplace order. */
@Serializable
data class MarketplaceDenyRequest(
    val reason: String,
    val reasonCode: String? = null,
)
