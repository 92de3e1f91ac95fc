/*
 * Serializable body that sets the store's online flag, with an optional pause length in minutes.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class MarketplaceStoreStatusRequest(
    val online: Boolean,
    val pauseMinutes: Int? = null
)
