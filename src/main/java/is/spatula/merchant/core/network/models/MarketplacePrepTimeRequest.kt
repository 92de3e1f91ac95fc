/*
 * Serializable request body holding one integer count of minutes.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class MarketplacePrepTimeRequest(
    val minutes: Int,
)
