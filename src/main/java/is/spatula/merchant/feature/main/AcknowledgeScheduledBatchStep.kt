package `is`.spatula.merchant.feature.main

import kotlinx.coroutines.coroutineScope

internal suspend fun MainViewModel.acknowledgeScheduledBatchStep(
  pendingToConfirm: List<String>,
  orderIds: List<String>,
) {
  if (pendingToConfirm.isNotEmpty()) {
    // coroutineScope returns only once every coroutine started inside it has finished, so printing
    // waits for the confirmations.
    coroutineScope {
      acknowledgeScheduledBatch(pendingToConfirm)
    }
  }
  for (orderId in orderIds) {
    printForOrder(orderId, customerCopy = true, force = false)
  }
  fetchPendingOrders()
}
