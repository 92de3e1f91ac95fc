/*
 * Refetches a single order by its id through safeApiCallSimple and returns that fresh copy wrapped
 * in an ApiResponse.
 */
package `is`.spatula.merchant.feature.orders

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.network.safeApiCallSimple

internal suspend fun OrdersViewModel.reprintOrderFullFetch(order: OrderDto): ApiResponse<OrderDto> = safeApiCallSimple { api.getOrder(order.id) }
