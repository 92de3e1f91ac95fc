package `is`.spatula.merchant.feature.orderdetail

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.OrderDto

/**
 * Fetches the full OrderDto used for auto-printing an accepted order.
 */
class AutoPrintOnAcceptFull(
    private val viewModel: OrderDetailViewModel,
    private val orderId: String,
) {
    /**
     * Uses the orderId passed in, which need not match viewModel.orderId.
     */
    suspend operator fun invoke(): ApiResponse<OrderDto> =
        viewModel.api.getOrder(orderId)
}
