package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/** Breakdown row with a count and a total. */
@Serializable
data class EodBreakdownEntry(
    val count: Int = 0,
    val total: Int = 0,
)
