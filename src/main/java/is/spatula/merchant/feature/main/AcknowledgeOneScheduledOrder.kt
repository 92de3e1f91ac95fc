package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.network.safeApiCallSimple

/**
 * Confirms ONE scheduled order through [safeApiCallSimple] and returns its
 * [ApiResponse].
 */
internal suspend fun MainViewModel.acknowledgeOneScheduledOrder(id: String): ApiResponse<OrderDto> =
    safeApiCallSimple { confirmScheduledOrderRequest(id) }
