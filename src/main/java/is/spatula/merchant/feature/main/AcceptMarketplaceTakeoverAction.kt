package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.MarketplaceAcceptRequest
import `is`.spatula.merchant.core.network.models.MarketplaceOrderDto
import `is`.spatula.merchant.core.network.safeApiCallSimple
import kotlinx.coroutines.flow.update

/**
 * Aggregator-order accept flow for the full-screen takeover. The POS ticket
 * is printed once, locally, right after the server confirms acceptance. On
 * failure the order is un-acknowledged and a takeover failure is published,
 * carrying the prep minutes the merchant already picked.
 */
internal suspend fun MainViewModel.acceptMarketplaceTakeoverAction(
    order: MarketplaceOrderDto,
    orderId: String,
    prepTimeMinutes: Int?,
) {
    val resp = safeApiCallSimple { api.acceptMarketplaceOrder(orderId, MarketplaceAcceptRequest(prepTimeMinutes)) }
    if (!resp.success) {
        val msg = resp.error?.displayMessage ?: app.getString(R.string.error_accept_failed)
        _marketplaceTakeoverFailure.value =
            MainViewModel.MarketplaceTakeoverFailure(
                orderId,
                msg,
                prepTimeMinutes,
            )
        // The order is un-acknowledged so it is no longer treated as handled after the rejected
        // accept.
        _uiState.update { it.copy(acknowledgedOrderIds = it.acknowledgedOrderIds - orderId) }
    } else {
        // The server's ready time wins, and the order's own estimate is used when none comes back.
        val readyAt = resp.data?.readyForPickupAt ?: order.estimatedReadyAt
        val accepted = order.copy(status = "accepted", estimatedReadyAt = readyAt)
        val enqueued = marketplaceTicketPrinter.printOnce(accepted)
        // False means the ticket was not enqueued. The acceptance still stands, so only an error
        // is shown.
        if (!enqueued) {
            emitActionError(app.getString(R.string.marketplace_ticket_print_failed))
        }
    }
    // Refresh the pending marketplace orders from the server.
    fetchMarketplacePending()
}
