/*
 * Serializable store status; fields missing when decoding fall back to a fixed provider, online,
 * not paused and no pause end.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class MarketplaceStoreStatusDto(
    val provider: String = "ubereats",
    val online: Boolean = true,
    val paused: Boolean = false,
    val pausedUntil: String? = null,
)
