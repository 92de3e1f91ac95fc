package `is`.spatula.merchant.feature.orders

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.network.models.UpdateOrderStatusRequest

/**
 * Update the status of order [id] to [newStatus].
 */
internal suspend fun OrdersViewModel.updateOrderStatusResponse(
    id: String, newStatus: String,
): ApiResponse<OrderDto> = api.updateOrderStatus(
    id,
    UpdateOrderStatusRequest(status = newStatus),
)
