package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.OrderDto

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Confirms EVERY given scheduled order in parallel via
 * [acknowledgeOneScheduledOrder] and returns the per-order responses, in input
 * order.
 */
internal suspend fun MainViewModel.acknowledgeScheduledBatch(
    pendingIds: List<String>,
): List<ApiResponse<OrderDto>> = coroutineScope {
    // Requests run concurrently. awaitAll keeps input order, an empty list returns empty, and a
    // throw cancels the rest.
    pendingIds.map { id -> async { acknowledgeOneScheduledOrder(id) } }.awaitAll()
}
