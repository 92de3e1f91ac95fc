/*
 * Requests a test order from the API, using a request built only from its default values.
 */
package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.TestOrderRequest
import `is`.spatula.merchant.core.network.models.TestOrderResponse

internal suspend fun MainViewModel.requestTestOrder(): ApiResponse<TestOrderResponse> =
    api.sendTestOrder(TestOrderRequest())
