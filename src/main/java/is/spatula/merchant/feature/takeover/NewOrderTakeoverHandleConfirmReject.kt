/*
 * Waits 300 ms, then reports the rejection with the order's id and the given reason.
 */
package `is`.spatula.merchant.feature.takeover

import `is`.spatula.merchant.core.network.models.OrderDto
import kotlinx.coroutines.delay

internal suspend fun handleConfirmRejectAfterDelay(
  onReject: (String, String) -> Unit,
  order: OrderDto,
  reason: String,
) {
  delay(300)
  onReject(order.id, reason)
}
