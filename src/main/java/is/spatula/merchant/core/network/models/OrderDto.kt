/*
 * Defines a serializable order record that carries an order's status, money amounts, string
 * timestamps, customer, delivery and courier details, and nested items and history entries. Every
 * property has a default, so decoding succeeds when a key is absent from the input; nullable
 * properties default to null and the rest to empty, zero, false or fixed strings. Three amount
 * properties are read from and written to differently named keys through SerialName, so JSON
 * mapping code must use those key names rather than the Kotlin names. The one computed member,
 * displayItemCount, picks between the loaded item list and a separate count field.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All amounts are plain Int values, and no rule here ties total to subtotal, tax, fees, discount
 * or tip, so callers cannot assume they add up. displayItemCount uses the list size whenever the
 * list is non-empty and ignores itemsCount. For example, with two items and itemsCount 5 it
 * returns 2. With no items and itemsCount 3 it returns 3. An empty list with itemsCount at its
 * default gives 0.
 */
@Serializable
data class OrderDto(
    val id: String = "",
    val orderNumber: Int = 0,
    val shortCode: String? = null,
    val status: String = "pending",
    val orderType: String = "pickup",
    val customerName: String = "",
    val customerPhone: String? = null,
    val deliveryAddress: DeliveryAddressDto? = null,
    val items: List<OrderItemDto> = emptyList(),
    val subtotal: Int = 0,
    // Backend uses `taxAmount`
    @SerialName("taxAmount") val tax: Int = 0,
    val deliveryFee: Int = 0,
    // Backend uses `discountAmount`
    @SerialName("discountAmount") val discount: Int = 0,
    // Backend uses `tipAmount`
    @SerialName("tipAmount") val tip: Int = 0,
    val total: Int = 0,
    val prepTimeMinutes: Int? = null,
    val estimatedReadyAt: String? = null,
    val expiresAt: String? = null,
    val marketplaceCanMarkReady: Boolean = false,
    val marketplaceStoreName: String? = null,
    val specialInstructions: String? = null,
    val scheduledFor: String? = null,
    val createdAt: String = "",
    val updatedAt: String = "",
    val pickedUpAt: String? = null,
    val promisedDeliveryAt: String? = null,
    val assignedDriverName: String? = null,
    val refundedAmount: Int = 0,
    val hasUnreadMessages: Boolean = false,
    val customerOrderCount: Int = 0,
    val isScheduled: Boolean = false,
    val isTest: Boolean = false,
    val source: String? = null,
    val paymentMethod: String? = null,
    val paymentStatus: String? = null,
    val stripePaymentIntentId: String? = null,
    val allowsPartialRefund: Boolean = true,
    val cancellationReason: String? = null,
    val orderNotes: String? = null,
    val deliveryNotes: String? = null,
    val delayMinutes: Int? = null,
    val delayNotifiedAt: String? = null,
    val statusHistory: List<StatusHistoryEntry> = emptyList(),
    val printStatus: String? = null,
    val taxBreakdown: Map<String, Int> = emptyMap(),

    val pickupToken: Int? = null,
    val staffNotes: String? = null,
    val customFeeAmount: Int? = null,
    val estimatedDeliveryTime: Int? = null,

    // Gift / social fields
    val customFields: List<OrderCustomFieldDto> = emptyList(),
    val giftRecipientName: String? = null,
    val giftMessage: String? = null,
    val tierPerkDiscount: Int? = null,
    val rewardDiscount: Int? = null,
    val customerEmail: String? = null,

    // Item count from list endpoint (used when items array isn't loaded)
    val itemsCount: Int = 0,

    // Shipday dispatch state
    val shipday: ShipdayDto? = null,

    // Courier ownership
    val courierControlled: Boolean = false,
    val deliveryFulfillmentMode: String? = null,
    val courierEscalationEligible: Boolean = false,
    val courierEscalationLockReason: String? = null,

    // Sandbox marker
    val courierSandbox: Boolean = false,

    // Delayed courier dispatch
    val courierDispatchAt: String? = null,
    val courierPickupLeadMinutes: Int? = null,
    val courierPaymentPending: CourierPaymentPendingDto? = null,
) {
    /** Item count for display: prefer items array, fall back to count from list response */
    val displayItemCount: Int get() = if (items.isNotEmpty()) items.size else itemsCount
}
