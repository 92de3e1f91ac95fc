/*
 * Sends a status update that cancels one order, passing the caller's reason through unchanged.
 */
package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.UpdateOrderStatusRequest

internal suspend fun MainViewModel.cancelScheduledOrderRequest(id: String, reason: String) =
    api.updateOrderStatus(
        id,
        UpdateOrderStatusRequest(status = "cancelled", cancellationReason = reason),
    )
