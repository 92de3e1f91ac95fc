/*
 * Serializable record of one hour's count and revenue in cents; any key missing from the decoded
 * data falls back to zero.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class TodayStatsHourDto(
    val hour: Int = 0,
    val count: Int = 0,
    val revenueCents: Int = 0,
)
