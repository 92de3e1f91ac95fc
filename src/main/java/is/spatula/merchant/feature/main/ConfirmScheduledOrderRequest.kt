package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.network.models.UpdateOrderStatusRequest

// The underlying confirm call for one scheduled order.
internal suspend fun MainViewModel.confirmScheduledOrderRequest(id: String): ApiResponse<OrderDto> =
    api.updateOrderStatus(id, UpdateOrderStatusRequest(status = "confirmed"))
