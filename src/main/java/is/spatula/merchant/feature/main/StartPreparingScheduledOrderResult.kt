/*
 * Asks the server to move an order to preparing and returns the response with the updated order,
 * which startPreparingScheduledOrder handles.
 */
package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.network.models.UpdateOrderStatusRequest

internal suspend fun MainViewModel.startPreparingScheduledOrderResult(orderId: String): ApiResponse<OrderDto> =
    api.updateOrderStatus(orderId, UpdateOrderStatusRequest("preparing"))
