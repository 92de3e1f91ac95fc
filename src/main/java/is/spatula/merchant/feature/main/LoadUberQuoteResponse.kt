package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.CourierQuoteDto

/** Uber courier quote: fetches the courier quote for an order. */
internal class LoadUberQuoteResponse(private val model: MainViewModel, private val orderId: String) {
    /**
     * orderId is fixed at construction, so each instance quotes one order only.
     */
    suspend operator fun invoke(): ApiResponse<CourierQuoteDto> = model.api.courierQuote(orderId)
}
