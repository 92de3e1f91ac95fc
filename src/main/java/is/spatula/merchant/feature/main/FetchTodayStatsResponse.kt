package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.OrderDto
import java.time.Instant

/** Today's orders for stats: fetches up to 200 orders from the start of today. */
internal class FetchTodayStatsResponse(private val model: MainViewModel, private val todayStart: Instant) {
    /**
     * todayStart is sent as an ISO-8601 instant; results stop at 200 orders.
     */
    suspend operator fun invoke(): ApiResponse<List<OrderDto>> = model.api.getOrders(since = todayStart.toString(), limit = 200)
}
