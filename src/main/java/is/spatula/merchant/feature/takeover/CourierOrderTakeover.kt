package `is`.spatula.merchant.feature.takeover

import androidx.compose.runtime.MutableState
import `is`.spatula.merchant.core.network.models.OrderDto
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State readers and writers used by the takeover screen, and the handlers for accept,
// dispatch, dismiss and reject.

private fun readEtaMinutes(state: MutableState<Int>): Int = state.value

private fun setEtaMinutes(state: MutableState<Int>, value: Int) {
  state.value = value
}

private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagA(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readNote(state: MutableState<String>): String = state.value

private fun readRejecting(state: MutableState<Boolean>): Boolean = state.value

private fun writeRejecting(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun acceptOrderCallback(
  onAccept: ((orderId: String, etaMinutes: Int, prepAt: Instant?) -> Unit)?,
  paymentUi: UberPaymentUi?,
  onBeforeAccept: () -> Unit,
  etaMinutes: Int?,
  order: OrderDto,
  etaState: MutableState<Int>,
  isNow: Boolean,
) {
  if (onAccept == null) return
  if (paymentUi?.paying == true) return
  // A null paymentUi also stops here, so accepting needs a known cost.
  if (paymentUi?.costCents == null) return
  onBeforeAccept()
  // The ETA is read once and floored at 1 minute, so a 0 or negative picker value is sent as 1.
  val snapshot = readEtaMinutes(etaState).coerceAtLeast(1)
  // Compute prepAt only for "later" accepts where we know the original ETA.
  val prepAt: Instant? =
    if (isNow || etaMinutes == null) null
    else
      Instant.now()
        .plusSeconds(((snapshot - etaMinutes) * 60L))
        .takeIf { it.isAfter(Instant.now().plusSeconds(60)) }
  // prepAt is null unless the chosen ETA beats etaMinutes by over a minute. For example, 30
  // against 20 gives now plus 10 minutes.
  onAccept(order.id, snapshot, prepAt)
}

private fun handleAcceptClick(
  onAcceptOrder: ((orderId: String, etaMinutes: Int, prepAt: Instant?) -> Unit)?,
  onDispatchChanged: (Boolean) -> Unit,
  onBeforeAccept: () -> Unit,
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  acceptAction: suspend (MutableState<Int>) -> Unit,
  order: OrderDto,
  etaState: MutableState<Int>,
) {
  // With an external accept handler, the click only sets dispatch to false. Nothing is launched
  // here.
  if (onAcceptOrder != null) {
    onDispatchChanged(false)
  } else if (!readBusy(busy)) {
    onBeforeAccept()
    // Busy is set before launching so a second tap is ignored. It is not cleared in this file.
    writeBusy(busy, true)
    scope.launch { handleAcceptAsync(acceptAction, order, etaState) }
  }
}

private fun handleDispatchNowClick(
  onAcceptOrder: ((orderId: String, etaMinutes: Int, prepAt: Instant?) -> Unit)?,
  onDispatchChanged: (Boolean) -> Unit,
  onBeforeAccept: () -> Unit,
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  acceptAction: suspend (MutableState<Int>) -> Unit,
  order: OrderDto,
  etaState: MutableState<Int>,
) {
  if (onAcceptOrder != null) {
    onDispatchChanged(true)
  } else if (!readBusy(busy)) {
    onBeforeAccept()
    writeBusy(busy, true)
    scope.launch { handleDispatchNowAsync(acceptAction, order, etaState) }
  }
}

/**
 * Dismiss runs before the order is selected.
 */
private fun dismissAndSelect(onDismiss: () -> Unit, onSelect: (String) -> Unit, order: OrderDto) {
  onDismiss()
  onSelect(order.id)
}

private fun handleConfirmReject(
  scope: CoroutineScope,
  rejecting: MutableState<Boolean>,
  noteState: MutableState<String>,
  fallbackNote: String,
  rejectAction: suspend (String) -> Unit,
  order: OrderDto,
) {
  if (readRejecting(rejecting)) return
  // A blank note falls back to fallbackNote before the rejecting guard is raised.
  val note = readNote(noteState).ifBlank { fallbackNote }
  writeRejecting(rejecting, true)
  scope.launch { handleConfirmRejectAsync(rejectAction, order, note) }
}
