/*
 * Holds one order's data for receipt printing as a kotlinx.serialization data class. Every
 * property has a default, so decoding still succeeds when a key is missing: text fields and
 * amounts become null, items becomes empty, orderNumber becomes empty and orderType becomes
 * "pickup". orderNumber and tableNumber are read through StringOrNumberSerializer rather than the
 * default String serializer.
 */
package `is`.spatula.merchant.core.printing.receipt

import kotlinx.serialization.Serializable

/**
 * All amounts, including each entry of taxBreakdown, are nullable Int values, so an absent figure
 * stays distinct from one that is zero.
 */
@Serializable
data class ReceiptOrder(
    @Serializable(with = StringOrNumberSerializer::class)
    val orderNumber: String = "",
    val pickupToken: Int? = null,
    val orderType: String = "pickup",
    val paymentMethod: String? = null,
    val paymentStatus: String? = null,
    val paymentMeta: ReceiptPaymentMeta? = null,
    val status: String? = null,
    val isScheduled: Boolean = false,
    val scheduledForLabel: String? = null,
    val cancellationReason: String? = null,
    val cancelledAt: String? = null,
    val refundedAt: String? = null,
    val bigOrderSub: String? = null,
    val customer: ReceiptCustomer? = null,
    val customerComment: String? = null,
    val staffNotes: String? = null,
    val customFields: List<ReceiptCustomField>? = null,
    val giftRecipientName: String? = null,
    val giftMessage: String? = null,
    val placedAt: String? = null,
    val acceptedAt: String? = null,
    val fulfillmentTime: String? = null,
    val prepMinutes: Int? = null,
    val estimatedTime: String? = null,
    val delivery: ReceiptDelivery? = null,
    val driveTime: ReceiptDriveTime? = null,
    @Serializable(with = StringOrNumberSerializer::class)
    val tableNumber: String? = null,
    val items: List<ReceiptOrderItem> = emptyList(),
    val subtotal: Int? = null,
    val deliveryFee: Int? = null,
    val tipAmount: Int? = null,
    val discountAmount: Int? = null,
    val customFeeAmount: Int? = null,
    val tierPerkDiscount: Int? = null,
    val rewardDiscount: Int? = null,
    val taxBreakdown: Map<String, Int>? = null,
    val total: Int? = null,
)
