/*
 * Serializable payload with one optional prep time in minutes, null when absent.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class MarketplaceAcceptRequest(
    val prepTimeMinutes: Int? = null,
)
