package `is`.spatula.merchant.core.network

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.network.models.UpdateOrderStatusRequest

/**
 * A confirmed -> ready transition first walks through `preparing`.
 *
 * Returns the failed `preparing` hop's response, or null when there is nothing
 * to report: the transition needs no extra hop, the hop succeeded, or the
 * server answered `INVALID_TRANSITION`.
 */
suspend fun stepThroughPreparingIfNeeded(
    api: ApiService,
    orderId: String,
    fromStatus: String,
    toStatus: String,
): ApiResponse<OrderDto>? {
    // Only the confirmed-to-ready jump gets the extra hop. Every other transition returns null
    // straight away.
    if (toStatus != "ready" || fromStatus != "confirmed") return null
    val preparing = safeApiCallSimple {
        api.updateOrderStatus(orderId, UpdateOrderStatusRequest(status = "preparing"))
    }
    // INVALID_TRANSITION is treated like success, so the caller sees nothing to report and no
    // error is surfaced for it.
    return if (preparing.success || preparing.error?.code == "INVALID_TRANSITION") null else preparing
}
