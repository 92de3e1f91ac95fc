/*
 * Waits 400 ms, then accepts and dispatches the order with the chosen minutes.
 */
package `is`.spatula.merchant.feature.takeover

import androidx.compose.runtime.MutableState
import `is`.spatula.merchant.core.network.models.OrderDto
import kotlinx.coroutines.delay

internal suspend fun dispatchNowAfterDelay(
  onAcceptAndDispatch: (String, Int) -> Unit,
  order: OrderDto,
  minutes: MutableState<Int>,
) {
  delay(400L)
  // Minutes are read after the wait, and 0 becomes 1.
  onAcceptAndDispatch(order.id, minutes.value.coerceAtLeast(1))
}
