/*
 * Sends an order status change through the orders API, either directly as an extension call with
 * just the new status, or through a class that holds the order id, status and optional prep time
 * until invoke runs it.
 */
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

internal class UpdateOrderStatusResponse(
  private val model: OrdersViewModel,
  private val orderId: String,
  private val newStatus: String,
  private val prepTimeMinutes: Int?,
) {
  suspend operator fun invoke(): ApiResponse<OrderDto> {
    // Arguments are positional, so they must stay in the order UpdateOrderStatusRequest declares
    // its parameters.
    val request = UpdateOrderStatusRequest(newStatus, prepTimeMinutes)
    return model.api.updateOrderStatus(orderId, request)
  }
}
