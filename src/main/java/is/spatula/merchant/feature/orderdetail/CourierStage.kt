package `is`.spatula.merchant.feature.orderdetail

import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.ui.theme.errorDark
import `is`.spatula.merchant.ui.theme.statusCancelledBg
import `is`.spatula.merchant.ui.theme.statusDoneBg
import `is`.spatula.merchant.ui.theme.statusNew
import `is`.spatula.merchant.ui.theme.statusNewBg
import `is`.spatula.merchant.ui.theme.successInk
import `is`.spatula.merchant.ui.theme.successSubtle
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.textSecondary
import java.time.Instant

/**
 * Where the order's Shipday courier run stands. The courier's last event decides; before the
 * first one, a synced run is dispatching until a courier is named. No sync status and no event
 * means nothing was sent to Shipday yet.
 */
fun shipdayStage(order: OrderDto): ShipdayStage {
    val shipday = order.shipday ?: return ShipdayStage.NOT_DISPATCHED
    // courierEvent has no underscores, so "ORDER_PICKED_UP" arrives as "ORDERPICKEDUP".
    return when (shipday.courierEvent?.removePrefix("ORDER")) {
        "FAILED", "FAILEDDELIVERY", "INCOMPLETE" -> ShipdayStage.FAILED
        "COMPLETED", "DELIVERED", "ALREADYDELIVERED" -> ShipdayStage.DELIVERED
        "ONTHEWAY", "READYTODELIVER" -> ShipdayStage.ON_THE_WAY
        "PICKEDUP", "PIKEDUP" -> ShipdayStage.PICKED_UP
        "ASSIGNED", "ACCEPTEDANDSTARTED", "STARTED" -> ShipdayStage.ASSIGNED
        else -> when {
            !shipday.courierName.isNullOrBlank() -> ShipdayStage.ASSIGNED
            shipday.syncStatus.isNullOrBlank() && shipday.courierEvent == null -> ShipdayStage.NOT_DISPATCHED
            else -> ShipdayStage.DISPATCHING
        }
    }
}

/**
 * Whether the courier's stage stands in for the order's own out-for-delivery state: once a
 * courier has the order. Before that the dispatch countdown ([courierDispatchInstant]) speaks for it.
 */
fun isCourierStatusPromoted(order: OrderDto): Boolean = shipdayStage(order) > ShipdayStage.DISPATCHING

/**
 * When a delayed courier dispatch goes out, or null when there is none to wait for: no dispatch
 * time, a finished order, or a courier that already has the order.
 */
fun courierDispatchInstant(order: OrderDto): Instant? {
    if (order.status == "completed" || order.status == "cancelled") return null
    if (shipdayStage(order) > ShipdayStage.DISPATCHING) return null
    return order.courierDispatchAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
}

/** Label and colours of a courier stage, in the order status palette. */
fun stagePill(stage: ShipdayStage): StagePill = when (stage) {
    ShipdayStage.NOT_DISPATCHED -> StagePill(R.string.shipday_status_not_dispatched, textSecondary, surfaceInset)
    ShipdayStage.DISPATCHING -> StagePill(R.string.shipday_status_dispatching, statusNew, statusNewBg)
    ShipdayStage.ASSIGNED -> StagePill(R.string.shipday_status_assigned, statusNew, statusNewBg)
    ShipdayStage.PICKED_UP -> StagePill(R.string.shipday_status_picked_up, successInk, successSubtle)
    ShipdayStage.ON_THE_WAY -> StagePill(R.string.shipday_status_on_the_way, successInk, successSubtle)
    ShipdayStage.DELIVERED -> StagePill(R.string.shipday_status_delivered, textSecondary, statusDoneBg)
    ShipdayStage.FAILED -> StagePill(R.string.shipday_status_failed, errorDark, statusCancelledBg)
}
