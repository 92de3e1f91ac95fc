package `is`.spatula.merchant.feature.orderdetail

import `is`.spatula.merchant.core.network.models.ApiResponse

/**
 * Marks the current order's messages as read.
 */
class MarkMessagesRead(
    private val viewModel: OrderDetailViewModel,
) {
    /**
     * Marks messages read for whatever viewModel.orderId holds when this runs.
     */
    suspend operator fun invoke(): ApiResponse<Unit> =
        viewModel.api.markMessagesRead(viewModel.orderId)
}
