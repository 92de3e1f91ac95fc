/*
 * Marks one order as confirmed through the API's status-update call and returns its response.
 */
package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.network.models.UpdateOrderStatusRequest

/**
 * runAcceptScheduledOrder calls this inside safeApiCallSimple, and only for pending orders.
 */
internal suspend fun MainViewModel.confirmOrderRequest(orderId: String): ApiResponse<OrderDto> =
    api.updateOrderStatus(orderId, UpdateOrderStatusRequest(status = "confirmed"))
