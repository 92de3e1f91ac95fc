/*
 * Carries an optional preparation time, decoded as null when the minutes key is absent.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class MarketplacePrepTimeDto(
    val minutes: Int? = null,
)
