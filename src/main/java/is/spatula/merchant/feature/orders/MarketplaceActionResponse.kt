/*
 * Runs the given suspending marketplace call and returns its ApiResponse unchanged, adding no
 * wrapping or handling.
 */
package `is`.spatula.merchant.feature.orders

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.MarketplaceOkResponse

private suspend fun marketplaceActionResponse(call: suspend () -> ApiResponse<MarketplaceOkResponse>): ApiResponse<MarketplaceOkResponse> = call()
