/*
 * Serializable pairing of a reason string with its count; fields absent from the decoded data take
 * their declared defaults.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class TodayStatsReasonDto(
    val reason: String = "",
    val count: Int = 0,
)
