/*
 * Wraps newOrderAcceptAction as a no-argument function object. The constructor captures every
 * argument, and invoke passes them through unchanged, so each call runs the action with the same
 * captured order, callbacks and states.
 */
package `is`.spatula.merchant.feature.takeover

import androidx.compose.runtime.MutableState
import `is`.spatula.merchant.core.network.models.OrderDto
import kotlinx.coroutines.CoroutineScope

class NewOrderAcceptLambda(
  private val isScheduled: Boolean,
  private val onCancel: () -> Unit,
  private val scope: CoroutineScope,
  private val state: MutableState<*>,
  private val otherState: MutableState<*>,
  private val showCourierChoice: Boolean,
  private val onAcceptWithCourier: ((String, Int) -> Unit)?,
  private val order: OrderDto,
  private val onAccept: (String, Int) -> Unit,
  private val deliverByCourier: MutableState<*>,
) : () -> Any? {
  /**
   * Returns whatever newOrderAcceptAction returns, typed Any? by the () -> Any? supertype.
   */
  override fun invoke() = newOrderAcceptAction(
    isScheduled = isScheduled,
    onCancel = onCancel,
    scope = scope,
    state = state,
    otherState = otherState,
    showCourierChoice = showCourierChoice,
    onAcceptWithCourier = onAcceptWithCourier,
    order = order,
    onAccept = onAccept,
    deliverByCourier = deliverByCourier,
  )
}
