package `is`.spatula.merchant.feature.orderdetail

import `is`.spatula.merchant.core.network.models.ApiResponse

/**
 * Sends a Shipday dispatch request for the current order.
 */
class DispatchShipdayResponse(
    private val viewModel: OrderDetailViewModel,
) {
    /**
     * The order id is read from the view model each time this runs.
     */
    suspend operator fun invoke(): ApiResponse<Unit> =
        viewModel.api.dispatchShipday(viewModel.orderId)
}
