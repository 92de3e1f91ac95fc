/*
 * Sends a denial of a marketplace takeover for an order. The free-text note goes in the request's
 * reason field and the chosen reason's code goes in reasonCode.
 */
package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.MarketplaceDenyRequest
import `is`.spatula.merchant.core.network.models.MarketplaceOkResponse
import `is`.spatula.merchant.core.network.models.MarketplaceReason

internal suspend fun MainViewModel.denyMarketplaceTakeoverResult(
  orderId: String,
  note: String,
  reason: MarketplaceReason,
): ApiResponse<MarketplaceOkResponse> =
  api.denyMarketplaceOrder(
    orderId,
    MarketplaceDenyRequest(reason = note, reasonCode = reason.code),
  )
