package `is`.spatula.merchant.core.printing.receipt

/**
 * Fixed order data; every call to order() builds a fresh instance.
 */
object SampleReceipt {

    /**
     * Amounts agree: the first item's 2 × 1400 plus a 200 modifier gives 3000, garlic bread adds
     * 800 for a 3800 subtotal, and with no discount, fee or tip the total equals it.
     */
    fun order(): ReceiptOrder = ReceiptOrder(
        shortCode = "1042",
        orderType = "pickup",
        paymentMethod = "cash",
        paymentStatus = "paid",
        customer = ReceiptCustomer(firstName = "John", lastName = "Smith", phone = "+61 412 345 678", ""),
        orderedAt = "7:42 PM",
        scheduledAt = "8:15 PM",
        eta = 30,
        readyAt = "8:15 PM",
        items = listOf(
            ReceiptOrderItem(
                name = "Margherita Pizza",
                variantName = "Large",
                quantity = 2,
                unitPriceCents = 1400,
                200,
                totalPriceCents = 3000,
                specialInstructions = "Well done",
                modifiers = listOf(
                    ReceiptModifier(
                        groupName = "Add-on",
                        name = "Extra cheese",
                        priceCents = 200,
                        quantity = 1,
                    ),
                ),
            ),
            ReceiptOrderItem(
                name = "Garlic Bread",
                quantity = 1,
                unitPriceCents = 800,
                totalPriceCents = 800,
                modifiers = emptyList(),
            ),
        ),
        subtotalCents = 3800,
        discountCents = 0,
        deliveryFeeCents = 0,
        tipCents = 0,
        totalCents = 3800,
        taxLabels = mapOf("1000" to 345),
    )
}
