/*
 * Confirms a takeover order and returns the raw API response.
 */
package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.network.models.UpdateOrderStatusRequest

/**
 * Unlike confirmOrderRequest, this status update also carries prepTimeMinutes as its second
 * argument.
 */
internal suspend fun MainViewModel.confirmTakeoverRequest(
    orderId: String,
    prepTimeMinutes: Int,
): ApiResponse<OrderDto> =
    api.updateOrderStatus(
        orderId,
        UpdateOrderStatusRequest("confirmed", prepTimeMinutes),
    )
