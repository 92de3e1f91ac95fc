package `is`.spatula.merchant.feature.orderdetail

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.PosDriverDto

/**
 * Fetches the list of drivers from the API.
 */
class LoadDriverLocationResult(
    private val viewModel: OrderDetailViewModel,
) {
    /**
     * Not scoped to this order, so the full driver list is returned.
     */
    suspend operator fun invoke(): ApiResponse<List<PosDriverDto>> =
        viewModel.api.getDrivers()
}
