package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.network.models.UpdateOrderStatusRequest

/**
 * Reject API request construction: moves the order to the "cancelled" status with the given
 * rejection reason.
 */
internal suspend fun MainViewModel.rejectOrderRequest(id: String, reason: String): ApiResponse<OrderDto> =
    api.updateOrderStatus(id, UpdateOrderStatusRequest("cancelled", cancellationReason = reason))
