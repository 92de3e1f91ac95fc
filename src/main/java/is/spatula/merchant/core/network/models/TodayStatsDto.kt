/*
 * Carries today's statistics as a kotlinx.serialization model; every property has a default, so
 * keys missing from the payload decode as zero, empty lists or empty strings.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class TodayStatsDto(
    val count: Int = 0,
    val revenueCents: Int = 0,
    val active: Int = 0,
    val cancelled: Int = 0,
    val cancellationReasons: List<TodayStatsReasonDto> = emptyList(),
    val lastHourCount: Int = 0,
    val byHour: List<TodayStatsHourDto> = emptyList(),
    val timezone: String = "",
    val dayStart: String = "",
    val computedAt: String = "",
)
