package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.safeApiCallSimple
import kotlinx.coroutines.flow.update

/**
 * Accept sequence for a single scheduled order: confirm it while it is still
 * pending, then print for the order, then refetch the pending list.
 *
 * On confirm failure the order's acknowledgement is rolled back, a localized
 * error is emitted and the pending list is refetched; nothing is printed.
 */
internal suspend fun MainViewModel.runAcceptScheduledOrder(status: String, orderId: String) {
    // Any other status skips the confirm call but still prints and refetches.
    if (status == "pending") {
        val res = safeApiCallSimple { confirmOrderRequest(orderId) }
        if (!res.success) {
            // Drop only this order from the acknowledged set and report the failure.
            _uiState.update { it.copy(acknowledgedOrderIds = it.acknowledgedOrderIds - orderId) }
            emitActionError(app.getString(R.string.error_accept_failed))
            // Refetch on failure too, so the shown list is resynced after the rollback.
            fetchPendingOrders()
            return
        }
    }
    // Print before the refetch drops the order from the pending list.
    printForOrder(orderId, true, true)
    fetchPendingOrders()
}
