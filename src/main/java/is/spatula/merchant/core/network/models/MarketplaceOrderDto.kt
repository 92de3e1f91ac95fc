package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Marketplace order as delivered by the backend. Every field has a default,
 * so missing keys decode to an empty / pending order.
 *
 * @property delivery nullable; present once the platform has a courier
 *   assigned to this order.
 */
@Serializable
data class MarketplaceOrderDto(
    val id: String = "",
    val provider: String = "",
    val providerOrderId: String = "",
    val displayId: String = "",
    val status: String = "pending",
    val orderType: String = "delivery",
    val customerName: String = "",
    val customerPhone: String? = null,
    val placedAt: String = "",
    val expiresAt: String? = null,
    val estimatedReadyAt: String? = null,
    val items: List<MarketplaceOrderLine> = emptyList(),
    val subtotal: Int = 0,
    val total: Int = 0,
    val orderNotes: String? = null,
    val isScheduled: Boolean = false,
    val currentState: String? = null,
    val delivery: MarketplaceDeliveryDto? = null,
    val preparationStatus: String? = null,
    val markedReadyAt: String? = null,
    val canMarkReady: Boolean = false,
    val canAdjustReadyTime: Boolean = false,
    val canCancel: Boolean = false,
    val providerStoreId: String? = null,
    val providerStoreName: String? = null,
    val showProviderStore: Boolean = false,
    /**
     * Customer-picked time for a scheduled (pre-order) marketplace order.
     * May be null even when [isScheduled] is true.
     */
    val scheduledFor: String? = null,
    /**
     * Whether the customer included cutlery with this marketplace order.
     * Null when the provider did not pass a signal.
     */
    val includeCutlery: Boolean? = null,

    /**
     * Time at which the marketplace order will be auto-accepted on the
     * merchant's behalf if it isn't manually accepted before then.
     */
    val autoAcceptAt: String? = null,

    /**
     * Time at which this order was actually auto-accepted. Null until
     * the auto-accept fires.
     */
    val autoAcceptedAt: String? = null,

    /**
     * Time of the most recent edit applied to this order. Null when the
     * order has not been edited.
     */
    val editedAt: String? = null,

    /**
     * Time at which the platform (not the merchant) cancelled this order.
     */
    val platformCancelledAt: String? = null,
) {
    /**
     * True when the order is flagged as scheduled or carries a
     * non-blank [scheduledFor].
     */
    val isScheduledForLater: Boolean
        get() = isScheduled || !scheduledFor.isNullOrBlank()

    /**
     * True when the ready time can still be extended:
     *
     *  1. [canAdjustReadyTime] — provider allows it.
     *  2. [isMarkedReady.not] — order isn't already marked ready.
     *  3. The courier isn't heading in ([delivery] is null or its
     *     status is not in [COURIER_HEADING_IN]).
     */
    val canAddTime: Boolean
        get() = canAdjustReadyTime &&
            !isMarkedReady &&
            delivery?.status?.uppercase() !in COURIER_HEADING_IN

    /** Store name for the card chip. `null` unless the store should be
     *  shown and the provider gave a non-blank name. */
    val storeLabel: String?
        get() = if (showProviderStore && !providerStoreName.isNullOrBlank()) providerStoreName else null

    /**
     * "Marked ready" gate that combines two signals:
     *
     *  - [markedReadyAt] non-blank.
     *  - [preparationStatus] == "READY_FOR_HANDOFF" (case-insensitive).
     *
     * Either is sufficient.
     */
    val isMarkedReady: Boolean
        get() = !markedReadyAt.isNullOrBlank() ||
            preparationStatus.equals("READY_FOR_HANDOFF", ignoreCase = true)

    /**
     * Flatten the marketplace order into an [OrderDto]. Fields not set
     * here keep the [OrderDto] defaults.
     */
    fun toOrderDto(): OrderDto {
        // A blank displayId becomes null rather than an empty string.
        val resolvedDisplay = displayId.takeIf { it.isNotBlank() }
        // Status matching is case-sensitive, and any value other than "accepted" or "pending",
        // including an unknown or differently cased one, becomes "cancelled". An accepted order
        // becomes "ready" once isMarkedReady holds and "confirmed" otherwise.
        val platformStatus = when (status) {
            "accepted" -> if (isMarkedReady) "ready" else "confirmed"
            "pending" -> "pending"
            else -> "cancelled"
        }
        // The list total prefers a positive subtotal and falls back to total. Subtotal 1200 with
        // total 1500 gives 1200, while subtotal 0 with total 1500 gives 1500. The subtotal field
        // below still receives the raw subtotal.
        val totalForList = if (subtotal > 0) subtotal else total
        // Each line counts as at least one item, so zero or negative quantities still count. For
        // example, quantities 2, 0 and -1 give 2 + 1 + 1 = 4. An empty list gives 0.
        val itemsCount = items.sumOf { it.quantity.coerceAtLeast(1) }
        // orderNumber is always 0 here. Delivery, cutlery, auto-accept, edit and cancellation
        // fields are not carried into the OrderDto.
        return OrderDto(
            id = id,
            orderNumber = 0,
            shortCode = resolvedDisplay,
            status = platformStatus,
            orderType = orderType,
            customerName = customerName,
            subtotal = subtotal,
            total = totalForList,
            createdAt = placedAt,
            estimatedReadyAt = estimatedReadyAt,
            expiresAt = expiresAt,
            itemsCount = itemsCount,
            isScheduled = isScheduledForLater,
            source = provider,
            marketplaceStoreName = storeLabel,
            marketplaceCanMarkReady = canMarkReady,
            orderNotes = orderNotes,
        )
    }
}
