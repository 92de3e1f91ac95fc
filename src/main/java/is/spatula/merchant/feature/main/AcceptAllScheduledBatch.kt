/*
 * Confirms a batch of scheduled orders on the server in parallel, then brings UI state in line
 * with the results. Orders whose confirm call fails are removed from the acknowledged set and
 * reported in one pluralized error. Every other order id is printed, and the pending list is
 * refetched last.
 */
package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.UpdateOrderStatusRequest
import `is`.spatula.merchant.core.network.safeApiCallSimple
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.acceptAllScheduledBatch(
    pendingIds: List<String>,
    orderIds: List<String>,
) {
    // Confirm all pending orders in parallel and collect the ids that failed.
    val failedIds =
        if (pendingIds.isEmpty()) {
            emptyList()
        } else {
            // coroutineScope suspends until every async confirm has finished, so failedIds is
            // complete before any state change or printing.
            coroutineScope {
                pendingIds
                    .map { id ->
                        async {
                            val resp = safeApiCallSimple { api.updateOrderStatus(id, UpdateOrderStatusRequest("confirmed")) }
                            if (resp.success) null else id
                        }
                    }.awaitAll()
                    .filterNotNull()
            }
        }
    if (failedIds.isNotEmpty()) {
        _uiState.update { it.copy(acknowledgedOrderIds = it.acknowledgedOrderIds - failedIds.toSet()) }
        emitActionError(
            app.resources.getQuantityString(
                R.plurals.error_accept_failed_batch,
                failedIds.size,
                failedIds.size,
            ),
        )
    }
    for (id in orderIds) {
        // Ids in orderIds but not in pendingIds are always printed. For example, with pending
        // [a,b], orders [a,b,c] and b failing, this prints a and c.
        if (id !in failedIds) printForOrder(id, true, true)
    }
    fetchPendingOrders()
}
