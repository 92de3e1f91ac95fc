/*
 * Waits 400 ms, then accepts the order with the chosen minutes.
 */
package `is`.spatula.merchant.feature.takeover

import androidx.compose.runtime.MutableState
import `is`.spatula.merchant.core.network.models.OrderDto
import kotlinx.coroutines.delay

internal suspend fun acceptAfterDelay(
  onAccept: (String, Int) -> Unit,
  order: OrderDto,
  minutes: MutableState<Int>,
) {
  delay(400L)
  // Minutes are read after the wait, and 0 or below becomes 1.
  onAccept(order.id, minutes.value.coerceAtLeast(1))
}
