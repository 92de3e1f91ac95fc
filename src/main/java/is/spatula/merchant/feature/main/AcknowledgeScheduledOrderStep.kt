/*
 * Accepts one scheduled order. A pending order is first set to confirmed on the server; a customer
 * copy is printed only after that succeeds or when the order was not pending.
 */
package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.UpdateOrderStatusRequest
import `is`.spatula.merchant.core.network.safeApiCallSimple
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.acknowledgeScheduledOrderStep(status: String, orderId: String) {
  if (status == "pending") {
    val confirm = safeApiCallSimple { api.updateOrderStatus(orderId, UpdateOrderStatusRequest("confirmed")) }
    if (!confirm.success) {
      _uiState.update { ui ->
        ui.copy(acknowledgedOrderIds = ui.acknowledgedOrderIds - orderId)
      }
      emitActionError(app.getString(R.string.error_accept_failed))
      fetchPendingOrders()
      // Returning here keeps a rejected order from ever being printed, and the refresh has already
      // run.
      return
    }
  }
  printForOrder(orderId, customerCopy = true, force = false)
  fetchPendingOrders()
}
