package `is`.spatula.merchant.ui.components

/** Whether the order has been paid. */
enum class PaymentState { PAID, NOT_PAID, UNKNOWN }
