package `is`.spatula.merchant.feature.orderdetail

import java.time.Instant

/**
 * The status-line "clock": the displayed figure, whether it is overdue, and
 * the instant it is measured against.
 */
internal data class StatusClock(val figure: String, val over: Boolean, val readyAt: Instant)
