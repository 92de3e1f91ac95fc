package `is`.spatula.merchant.feature.orderdetail

import `is`.spatula.merchant.core.network.models.EmailReceiptRequest

/**
 * Emails the order receipt. When [toCustomer] is false, [address]
 * is sent as the override recipient.
 */
internal suspend fun OrderDetailViewModel.sendReceiptResponse(toCustomer: Boolean, address: String?) =
    api.emailReceipt(
        orderId,
        EmailReceiptRequest(to = if (toCustomer) "customer" else "other", email = if (toCustomer) null else address),
    )
