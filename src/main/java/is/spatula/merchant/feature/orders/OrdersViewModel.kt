package `is`.spatula.merchant.feature.orders

import `is`.spatula.merchant.core.network.models.OrderDto
import java.time.Duration
import java.time.Instant

private const val ACTIVE_POLL_INTERVAL_MS = 15_000L
private const val DONE_POLL_INTERVAL_MS = 60_000L
private const val NEW_ORDER_HOLD_MS = 2500L
internal val STALE_ORDER_CUTOFF: Duration = Duration.ofHours(12)

val ServiceFilterOrder = listOf("pickup", "delivery", "dine_in")

// Normalizes order types such as "Dine-In" or "dine_in" to a single key.
fun canonicalServiceKey(orderType: String): String =
  orderType.lowercase().replace("-", "").replace("_", "").let {
    // "Dine-In" strips to "dinein", restored as "dine_in" to match ServiceFilterOrder.
    if (it == "dinein") "dine_in" else it
  }

private val SchedulableStatuses = listOf("pending", "confirmed")

// A scheduled order becomes due once its scheduled time is before the promote cutoff.
private fun isDueForPrep(order: OrderDto, promoteCutoff: Instant): Boolean {
  if (!order.isScheduled) return false
  if (order.status !in SchedulableStatuses) return false
  val scheduledFor = order.scheduledFor ?: return false
  // An unparseable timestamp counts as not due rather than throwing.
  return runCatching { Instant.parse(scheduledFor).isBefore(promoteCutoff) }.getOrDefault(false)
}

private fun hasUsableSchedule(order: OrderDto): Boolean {
  val scheduledFor = order.scheduledFor
  return !scheduledFor.isNullOrBlank() && runCatching { Instant.parse(scheduledFor) }.isSuccess
}

private fun isPendingScheduled(order: OrderDto, promoteCutoff: Instant): Boolean =
  order.isScheduled && hasUsableSchedule(order) && order.status in SchedulableStatuses && !isDueForPrep(order, promoteCutoff)

internal fun matchesTab(order: OrderDto, tab: OrderTab, promoteCutoff: Instant): Boolean = when (tab) {
  OrderTab.ACTIVE -> order.status in tab.statuses && !isPendingScheduled(order, promoteCutoff)
  OrderTab.SCHEDULED -> isPendingScheduled(order, promoteCutoff)
  OrderTab.DONE -> order.status in tab.statuses
}

internal fun matchesSection(order: OrderDto, section: OrderSection, promoteCutoff: Instant): Boolean = when (section) {
  // Due scheduled orders, pending or confirmed, join unscheduled pending ones.
  OrderSection.NEEDS_ACTION -> (order.status == "pending" && !order.isScheduled) || isDueForPrep(order, promoteCutoff)
  // Excluding due orders keeps them from also listing under NEEDS_ACTION.
  OrderSection.IN_KITCHEN -> order.status in section.statuses && !isDueForPrep(order, promoteCutoff) && !isPendingScheduled(order, promoteCutoff)
  OrderSection.READY -> order.status in section.statuses
}
