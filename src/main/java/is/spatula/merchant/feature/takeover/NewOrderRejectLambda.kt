/*
 * Captures the arguments of newOrderRejectAction, including the reject text and the order, and
 * replays them unchanged whenever invoke is called with no arguments.
 */
package `is`.spatula.merchant.feature.takeover

import androidx.compose.runtime.MutableState
import `is`.spatula.merchant.core.network.models.OrderDto
import kotlinx.coroutines.CoroutineScope

class NewOrderRejectLambda(
  private val scope: CoroutineScope,
  private val state: MutableState<*>,
  private val otherState: MutableState<*>,
  private val text: String,
  private val onReject: (String, String) -> Unit,
  private val order: OrderDto,
) : () -> Any? {
  /**
   * The result is typed Any? by the supertype.
   */
  override fun invoke() = newOrderRejectAction(
    scope = scope,
    state = state,
    otherState = otherState,
    text = text,
    onReject = onReject,
    order = order,
  )
}
