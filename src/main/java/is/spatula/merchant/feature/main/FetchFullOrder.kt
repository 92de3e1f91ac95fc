/*
 * Loads a single order by id straight from the API, with no local processing.
 */
package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.OrderDto

internal suspend fun MainViewModel.fetchFullOrder(id: String): ApiResponse<OrderDto> =
    api.getOrder(id)
