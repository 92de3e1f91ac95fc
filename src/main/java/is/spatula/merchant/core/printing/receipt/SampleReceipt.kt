/*
 * Supplies a fixed ReceiptOrder each time order() is called: a paid cash pickup with two line
 * items and no discount, delivery fee or tip.
 */
package `is`.spatula.merchant.core.printing.receipt

object SampleReceipt {

    /**
     * A new order is built on every call, and its amounts agree: the subtotal of 3800 is the line
     * totals 3000 and 800 added together, and total equals subtotal because discount, delivery fee
     * and tip are all 0.
     */
    fun order(): ReceiptOrder = ReceiptOrder(
        orderNumber = "1042",
        orderType = "pickup",
        paymentMethod = "cash",
        paymentStatus = "paid",
        customer = ReceiptCustomer(firstName = "John", lastName = "Smith", phone = "+61 412 345 678", ""),
        placedAt = "7:42 PM",
        fulfillmentTime = "8:15 PM",
        prepMinutes = 30,
        estimatedTime = "8:15 PM",
        items = listOf(
            ReceiptOrderItem(
                productName = "Margherita Pizza",
                variantName = "Large",
                quantity = 2,
                unitPrice = 1400,
                modifiersTotal = 200,
                totalPrice = 3000,
                notes = "Well done",
                modifiers = listOf(
                    ReceiptModifier(
                        modifierGroupName = "Add-on",
                        modifierName = "Extra cheese",
                        price = 200,
                        quantity = 1,
                    ),
                ),
            ),
            ReceiptOrderItem(
                productName = "Garlic Bread",
                quantity = 1,
                unitPrice = 800,
                totalPrice = 800,
                modifiers = emptyList(),
            ),
        ),
        subtotal = 3800,
        discountAmount = 0,
        deliveryFee = 0,
        tipAmount = 0,
        total = 3800,
        taxBreakdown = mapOf("1000" to 345),
    )
}
