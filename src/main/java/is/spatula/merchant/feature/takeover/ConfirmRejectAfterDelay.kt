/*
 * Waits 300 ms, then rejects the order with the given reason.
 */
package `is`.spatula.merchant.feature.takeover

import `is`.spatula.merchant.core.network.models.OrderDto
import kotlinx.coroutines.delay

internal suspend fun confirmRejectAfterDelay(
  onReject: (String, String) -> Unit,
  order: OrderDto,
  reason: String,
) {
  delay(300L)
  // Only the order's id is passed on.
  onReject(order.id, reason)
}
