package `is`.spatula.merchant.feature.orderdetail

import `is`.spatula.merchant.core.network.models.EmailReceiptRequest

/**
 * Emails the order receipt. When [toCustomer] is false, [address]
 * is sent as the override recipient.
 */
private suspend fun OrderDetailViewModel.sendReceiptResponse(toCustomer: Boolean, address: String?) =
    api.emailReceipt(
        orderId,
        EmailReceiptRequest(recipient = if (toCustomer) "customer" else "other", to = if (toCustomer) null else address),
    )
