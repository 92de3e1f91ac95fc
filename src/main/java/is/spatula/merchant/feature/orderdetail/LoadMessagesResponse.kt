/*
 * Requests the message list for the view model's current order and hands back the API response
 * unchanged.
 */
package `is`.spatula.merchant.feature.orderdetail

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.OrderMessageDto

/**
 * Fetches the order's messages from the API.
 */
class LoadMessagesResponse(
    private val viewModel: OrderDetailViewModel,
) {
    /**
     * The order id is read from the view model at each call rather than captured when constructed.
     */
    suspend operator fun invoke(): ApiResponse<List<OrderMessageDto>> =
        viewModel.api.getOrderMessages(viewModel.orderId)
}
