/*
 * Waits 400 ms, then sends the accept for the order's id with a clamped preparation time, choosing
 * the courier callback or the plain one.
 */
package `is`.spatula.merchant.feature.takeover

import androidx.compose.runtime.MutableState
import `is`.spatula.merchant.core.network.models.OrderDto
import kotlinx.coroutines.delay

internal suspend fun handleAcceptAfterDelay(
  mins: Int,
  isScheduled: Boolean,
  showCourierChoice: Boolean,
  onAcceptWithCourier: ((String, Int) -> Unit)?,
  order: OrderDto,
  onAccept: (String, Int) -> Unit,
  deliverByCourier: MutableState<Boolean>,
) {
  delay(400)
  // mins 0 becomes 1 unless scheduled, and -5 becomes 0 when scheduled.
  val prep = mins.coerceAtLeast(if (isScheduled) 0 else 1)
  val useCourier = showCourierChoice && deliverByCourier.value && onAcceptWithCourier != null
  if (useCourier) onAcceptWithCourier(order.id, prep)
  else onAccept(order.id, prep)
}
