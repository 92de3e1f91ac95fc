package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.ApiResponse

// Requests a Shipday dispatch for the order.
internal suspend fun MainViewModel.dispatchTakeoverOrderRequest(orderId: String): ApiResponse<Unit> =
    api.dispatchShipday(orderId)
