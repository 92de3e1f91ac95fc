package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/** The hour of the day (0–23) with the most orders. */
@Serializable
data class EodBusiestHourDto(
    val hour: Int = 0,
    val count: Int = 0,
)
