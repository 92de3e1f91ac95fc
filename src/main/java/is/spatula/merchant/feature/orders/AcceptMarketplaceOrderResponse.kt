package `is`.spatula.merchant.feature.orders

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.MarketplaceAcceptRequest
import `is`.spatula.merchant.core.network.models.MarketplaceOkResponse

/**
 * Accept a marketplace order.
 *
 * @param orderId the marketplace order id to accept.
 * @param prepTimeMinutes optional prep time sent with the accept.
 * @return the raw accept-response envelope.
 */
internal suspend fun OrdersViewModel.acceptMarketplaceOrderResponse(
    orderId: String, prepTimeMinutes: Int?,
): ApiResponse<MarketplaceOkResponse> = api.acceptMarketplaceOrder(
    orderId,
    MarketplaceAcceptRequest(
        prepTimeMinutes = prepTimeMinutes,
    ),
)
