/*
 * Checks ReceiptBuilder's column rules by reading its output through textLines. For each paper
 * width, every line must fit the column count, the separator must span it, and prices must sit at
 * the right edge. A long item name must wrap under itself while the price stays on its first row.
 * A second test gives a value that is long next to its label and expects it kept whole.
 */
package `is`.spatula.merchant.core.printing

import `is`.spatula.merchant.core.locale.StoreLocale
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.network.models.OrderItemDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The column rules of the built-in layouts: 32 columns on 58 mm paper, 48 on 80 mm. */
class ReceiptBuilderTest {

    private val locale = StoreLocale.fromApi("en-AU", "Australia/Sydney", "AUD")
    private val strings = ReceiptStrings()

    private val order = OrderDto(
        orderNumber = 7,
        items = listOf(
            OrderItemDto(
                productName = "Wood-fired sourdough pizza with roasted pumpkin and feta",
                quantity = 1, totalPrice = 2450,
            ),
        ),
        subtotal = 2450,
        total = 2450,
    )

    @Test
    fun linesFitThePaperAndPricesSitAtTheRightEdge() {
        for ((paper, columns) in listOf(58 to 32, 80 to 48)) {
            val lines = ReceiptBuilder.buildReceipt(order, paper, locale, strings, "Cafe").textLines()

            assertTrue(lines.all { it.length <= columns })
            assertTrue("-".repeat(columns) in lines)
            // The Total line fills the row, with "Total:" at the left and $24.50 (2450 cents) at
            // the right.
            assertTrue(lines.any { it.length == columns && it.startsWith("Total:") && it.endsWith("$24.50") })
            // A name too long for one row keeps the price on its first row and wraps under the name.
            val first = lines.indexOfFirst { it.startsWith("1x Wood-fired") }
            assertEquals(columns, lines[first].length)
            assertTrue(lines[first].endsWith("$24.50"))
            // The continuation row starts with three spaces, the width of "1x ", so the wrapped
            // text lines up under the name.
            assertTrue(lines[first + 1].startsWith("   ") && lines[first + 1].isNotBlank())
        }
    }

    @Test
    fun aValueTooLongForItsLabelKeepsTheValue() {
        val lines = ReceiptBuilder.buildQuickTestReceipt("192.168.100.200", 9100, 58, locale, strings).textLines()

        assertTrue(lines.all { it.length <= 32 })
        // The line spans exactly 32 columns, with "IP:" at the left and the full address at the
        // right end.
        assertTrue(lines.any { it.startsWith("IP:") && it.endsWith("192.168.100.200") && it.length == 32 })
    }
}
