/*
 * Groups per-driver shift records under one date and timezone string.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class DriverShiftTotalsDto(
    val timezone: String = "",
    val date: String = "",
    val drivers: List<DriverShiftDto> = emptyList(),
)
