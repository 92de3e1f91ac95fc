/*
 * Confirms the pending orders of a scheduled batch in one server call. It then drops any orders
 * the server rejected from the acknowledged set and reports them, prints customer copies for the
 * others, and refreshes the pending orders.
 */
package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.R
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.acknowledgeScheduledBatchStep(
  pendingToConfirm: List<String>,
  orderIds: List<String>,
) {
  val failedIds =
    if (pendingToConfirm.isEmpty()) {
      emptyList()
    } else {
      coroutineScope {
        // Results are matched to ids by position, so the call must answer in request order. For
        // example, ids [a, b] with results [ok, fail] give failedIds [b].
        pendingToConfirm.zip(acknowledgeScheduledBatch(pendingToConfirm)).filterNot { it.second.success }.map { it.first }
      }
    }
  // Orders the server did not confirm leave the acknowledged set, are not printed, and one error
  // covers them all.
  if (failedIds.isNotEmpty()) {
    _uiState.update { it.copy(acknowledgedOrderIds = it.acknowledgedOrderIds - failedIds.toSet()) }
    emitActionError(app.resources.getQuantityString(R.plurals.error_accept_failed_batch, failedIds.size, failedIds.size))
  }
  for (orderId in orderIds) {
    if (orderId !in failedIds) printForOrder(orderId, customerCopy = true, force = false)
  }
  fetchPendingOrders()
}
