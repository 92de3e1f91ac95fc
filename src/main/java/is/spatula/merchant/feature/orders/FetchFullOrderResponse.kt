package `is`.spatula.merchant.feature.orders

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.OrderDto

/**
 * Fetch the full [OrderDto] for [id].
 */
internal suspend fun OrdersViewModel.fetchFullOrderResponse(
    id: String,
): ApiResponse<OrderDto> = api.getOrder(id)
