package `is`.spatula.merchant.core.preferences

/**
 * Flat value object holding the on/off state for every EOD Z-report section.
 *
 * All fields default to `true`.
 */
data class EodPrintConfig(
    val summary: Boolean = true,
    val revenue: Boolean = true,
    val payment: Boolean = true,
    val orderTypes: Boolean = true,
    val topSellers: Boolean = true,
    val busiestHour: Boolean = true,
)
