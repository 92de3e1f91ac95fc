package `is`.spatula.merchant.feature.orderdetail

import `is`.spatula.merchant.core.network.models.SendMessageRequest

/** Sends the trimmed message for this order. */
internal suspend fun OrderDetailViewModel.sendMessageResponse(message: String) =
    api.sendOrderMessage(orderId, SendMessageRequest(message = message.trim()))
