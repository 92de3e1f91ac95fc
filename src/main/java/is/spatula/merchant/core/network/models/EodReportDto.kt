/*
 * Describes one report for kotlinx.serialization; every property has a default, so fields missing
 * from the input decode to empty strings, empty collections, default nested objects or a null
 * busiestHour.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Both breakdown maps key EodBreakdownEntry values by strings taken from the payload.
 */
@Serializable
data class EodReportDto(
    val date: String = "",
    val timezone: String = "",
    val summary: EodSummaryDto = EodSummaryDto(),
    val revenue: EodRevenueDto = EodRevenueDto(),
    val paymentBreakdown: Map<String, EodBreakdownEntry> = emptyMap(),
    val orderTypeBreakdown: Map<String, EodBreakdownEntry> = emptyMap(),
    val topSellingItems: List<EodTopItemDto> = emptyList(),
    val busiestHour: EodBusiestHourDto? = null
)
