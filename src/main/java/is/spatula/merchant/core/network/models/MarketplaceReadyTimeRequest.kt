/*
 * Serializable request body holding one integer count of minutes to add.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class MarketplaceReadyTimeRequest(
    val addMinutes: Int,
)
