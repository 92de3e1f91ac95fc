package `is`.spatula.merchant.core.network

private val StageOrder = listOf("confirmed", "preparing", "ready", "delivering", "completed")

// Error code returned when a revert is refused because a courier controls the delivery.
const val ERROR_REVERT_COURIER_CONTROLLED = "COURIER_CONTROLLED"

/**
 * Statuses that `status` can be moved back to, most-recent first.
 * `delivering` is only a target for delivery orders.
 */
fun orderRevertTargets(status: String, orderType: String): List<String> {
    val idx = StageOrder.indexOf(status)
    // Both an unknown status (-1) and "confirmed" (0) have nothing to go back to.
    if (idx <= 0) return emptyList()
    // For example, "ready" has index 2, giving [confirmed, preparing], which becomes [preparing,
    // confirmed] after reversal.
    return StageOrder.subList(0, idx)
        .filterNot { it == "delivering" && orderType != "delivery" }
        .reversed()
}
