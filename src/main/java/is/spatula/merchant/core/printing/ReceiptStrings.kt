package `is`.spatula.merchant.core.printing

import java.util.Locale

/**
 * Labels the built-in ESC/POS layouts of [ReceiptBuilder] print. The defaults are English.
 *
 * The labels of the total rows (subtotal, tax, delivery, total) end in a colon; the EOD report
 * trims it where it appends a rate or upper-cases the label.
 */
data class ReceiptStrings(
    val allergy: String = "ALLERGY:",
    val busiestHour: String = "BUSIEST HOUR",
    val cancelled: String = "Cancelled",
    val card: String = "Card",
    val cash: String = "Cash",
    val columns: String = "Columns",
    val completed: String = "Completed",
    val connectionOk: String = "Connection OK",
    val customer: String = "Customer",
    val cutleryNo: String = "NO CUTLERY",
    val cutleryYes: String = "INCLUDE CUTLERY",
    val delivery: String = "Delivery:",
    val deliveryType: String = "Delivery",
    val dineIn: String = "Dine-in",
    val discount: String = "Discount:",
    val discounts: String = "Discounts",
    val endOfDay: String = "END OF DAY",
    val ipLabel: String = "IP:",
    val noIngredient: String = "NO",
    val notPaid: String = "NOT PAID",
    val notes: String = "NOTES",
    val online: String = "Online",
    val orderNumber: String = "Order #",
    val orderNumberLabel: String = "Order",
    val orderTypes: String = "ORDER TYPES",
    val paid: String = "PAID",
    val paidVia: String = "PAID VIA",
    val paperWidth: String = "Paper width",
    val paymentSection: String = "PAYMENTS",
    val phone: String = "Phone",
    val pickup: String = "Pickup",
    val placed: String = "Placed",
    val portLabel: String = "Port:",
    val prepTicket: String = "PREP TICKET",
    val printed: String = "Printed",
    val printerConnectedOk: String = "Printer connected OK",
    val printerTest: String = "PRINTER TEST",
    val readyBy: String = "Ready by",
    val readyToPrint: String = "Ready to print",
    val revenue: String = "REVENUE",
    val scheduled: String = "SCHEDULED",
    val scheduledFor: String = "SCHEDULED FOR",
    val subtotal: String = "Subtotal:",
    val summary: String = "SUMMARY",
    val tax: String = "Tax:",
    val testPrint: String = "TEST PRINT",
    val thankYou: String = "Thank you!",
    val thisPrinterIs: String = "This printer is",
    val time: String = "Time",
    val tip: String = "Tip:",
    val tips: String = "Tips",
    val topSellers: String = "TOP SELLERS",
    val total: String = "Total:",
    val totalOrders: String = "Total orders",
    val updatedOrder: String = "UPDATED ORDER",
    /**
     * Language of the store, for the on-device designed layouts, which carry their own label
     * packs per language.
     */
    val lang: String = "en",
) {
    companion object {
        /**
         * The labels for [locale]. English is the only label set here, so every locale prints
         * English labels; only [lang] follows the store.
         */
        fun forLocale(locale: Locale): ReceiptStrings =
            ReceiptStrings(lang = locale.language.ifEmpty { "en" })
    }
}
