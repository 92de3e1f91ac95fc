/*
 * Asks the API to move an order back to toStatus, sent inside a RevertOrderStatusRequest, and
 * returns the api's ApiResponse as is.
 */
package `is`.spatula.merchant.feature.orders

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.network.models.RevertOrderStatusRequest

internal suspend fun OrdersViewModel.revertOrderStatusResponse(orderId: String, toStatus: String): ApiResponse<OrderDto> = api.revertOrderStatus(orderId, RevertOrderStatusRequest(toStatus))
