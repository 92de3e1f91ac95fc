/*
 * Sends each kind of print job through EscPosPrinter to a PrinterListener on a local port, then
 * decodes the captured bytes with textLines and counts cut sequences. PrintingGraph builds the
 * printer over a MockWebServer that answers as PosApi, and setUp creates a fresh server, listener
 * and graph for each test. Some tests change PosApi's switches or the text-mode preference before
 * printing. The retry tests stop the listener so connections are refused, then follow
 * PrinterStatusTracker and PrintRetryQueue. Star printer jobs are checked through
 * StarPrinter.printed, not the socket.
 */
package `is`.spatula.merchant.core.printing

import com.starmicronics.stario10.StarPrinter
import `is`.spatula.merchant.core.network.models.EodBreakdownEntry
import `is`.spatula.merchant.core.network.models.EodBusiestHourDto
import `is`.spatula.merchant.core.network.models.EodReportDto
import `is`.spatula.merchant.core.network.models.EodRevenueDto
import `is`.spatula.merchant.core.network.models.EodSummaryDto
import `is`.spatula.merchant.core.network.models.EodTopItemDto
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.network.models.OrderItemDto
import `is`.spatula.merchant.core.network.models.OrderItemModifierDto
import `is`.spatula.merchant.core.network.models.PrinterDto
import `is`.spatula.merchant.stubs.server.ApiStandIn
import `is`.spatula.merchant.stubs.server.PrinterListener
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every print job through EscPosPrinter to a network printer on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class EscPosPrinterTest {

    private val api = PosApi()
    /**
     * The dispatcher answers every request by its path, so no responses need to be enqueued.
     */
    private val server = MockWebServer().apply { dispatcher = api }
    private val listener = PrinterListener()
    private var port = 0
    private lateinit var graph: PrintingGraph

    /**
     * A getter, since port stays 0 until setUp has started the listener.
     */
    private val printer get() = PrinterDto(id = "p1", name = "Front", ipAddress = "127.0.0.1", port = port)

    /**
     * Amounts are in cents. Margherita is 2 × (1200 + 100 modifier) = 2600, and with Cola's 400
     * that makes the 3000 subtotal.
     */
    private val order = OrderDto(
        id = "o1",
        orderNumber = 42,
        customerName = "Ada Lovelace",
        items = listOf(
            OrderItemDto(
                productName = "Margherita", quantity = 2, unitPrice = 1200, totalPrice = 2600,
                modifiers = listOf(OrderItemModifierDto(modifierName = "Extra cheese", price = 100)),
            ),
            OrderItemDto(productName = "Cola", quantity = 1, unitPrice = 400, totalPrice = 400),
        ),
        subtotal = 3000,
        total = 3000,
        paymentStatus = "paid",
        createdAt = "2026-06-19T11:30:00Z",
    )

    @Before
    fun setUp() {
        server.start()
        port = listener.start()
        // Built after server.start(), because the graph commits the server's URL as the paired
        // host.
        graph = PrintingGraph(server)
    }

    @After
    fun tearDown() {
        listener.shutdown()
        server.shutdown()
    }

    /** The one print job the listener got, waiting for its connection to close. */
    private fun job(): ByteArray = listener.awaitJobs(1, 5_000).single { it.isPrintJob }

    @Test
    fun testPrintSendsTheDesignedSampleWithTheStoreNameAndACut() = runBlocking {
        // The store name checked below is the one PosApi serves.
        val result = graph.escPos.printTest("127.0.0.1", port, paperWidth = 80, templateId = null)

        assertTrue(result.isSuccess)
        val bytes = job()
        assertTrue(bytes.textLines().any { "Cafe Spatula" in it })
        // A single cut, because the sample is one ticket.
        assertEquals(1, bytes.occurrences(CUT_BYTES))
    }

    @Test
    fun receiptCarriesTheOrderLinesTotalsAndACut() = runBlocking {
        // Default template in text mode: the on-device design renders the order.
        assertTrue(graph.escPos.printReceipt(printer, order).isSuccess)
        val bytes = job()
        val lines = bytes.textLines()
        assertEquals(1, bytes.occurrences(CUT_BYTES))
        // Quantity leads the line and the price ends it; 2600 cents prints as $26.00.
        assertTrue(lines.any { it.startsWith("2   Margherita") && it.endsWith("$26.00") })
        assertTrue(lines.any { it.startsWith("1   Cola") && it.endsWith("$4.00") })
        assertTrue(lines.any { it.startsWith("Total") && it.endsWith("$30.00") })

        // An order as the API serves it: its ready time keeps a plain space before "pm", and its
        // tax line takes the rate its breakdown is keyed by.
        val seeded = Json { ignoreUnknownKeys = true }.decodeFromJsonElement(OrderDto.serializer(), ApiStandIn().order("ord_1001")!!)
        assertTrue(graph.escPos.printReceipt(printer, seeded).isSuccess)
        // The listener keeps earlier captures, so this waits for two and takes the last print job.
        val seededLines = listener.awaitJobs(2, 5_000).last { it.isPrintJob }.textLines()
        // The regex matches only an ASCII space before am or pm, so a non-breaking space from the
        // time formatter would fail it.
        assertTrue(seededLines.any { Regex("Est\\. Ready Time +\\d{1,2}:\\d\\d [ap]m").matches(it) })
        assertTrue(seededLines.any { it.startsWith("Tax (10% incl.)") })
    }

    @Test
    fun compactAndSimpleReceiptsListTheRewardsAndServiceFeeTheTotalCounts() = runBlocking {
        // Rewards is expected to be the tier perk plus the reward discount: 200 + 100 = 300 cents,
        // printed as -3.00. That gives 3000 + 150 − 300 = 2850, the total.
        val perks = order.copy(customFeeAmount = 150, tierPerkDiscount = 200, rewardDiscount = 100, total = 2850)
        for ((printed, layout) in listOf("compact", "simple").withIndex()) {
            api.textLayout = layout
            // The fetched template is kept by the repository, so it is invalidated for the new
            // layout to be read.
            graph.templates.invalidate()
            assertTrue(graph.escPos.printReceipt(printer, perks).isSuccess)
            // Compact prints bare amounts, simple with the currency symbol.
            val lines = listener.awaitJobs(printed + 1, 5_000).last { it.isPrintJob }.textLines().map { it.uppercase().replace("$", "") }
            assertTrue(layout, lines.any { it.startsWith("REWARDS") && it.endsWith("-3.00") })
            assertTrue(layout, lines.any { it.startsWith("SERVICE FEE") && it.endsWith("1.50") })
        }
    }

    @Test
    fun textModeWithoutADesignPrintsTheBuiltInReceipt() = runBlocking {
        // With no design served and text mode set for p1, the built-in receipt is expected: code
        // page 1252 selected once, an indented "+" modifier line, and a PAID line.
        api.design = false
        graph.textModePrefs.setTextMode("p1", true)

        assertTrue(graph.escPos.printReceipt(printer, order).isSuccess)
        val bytes = job()
        val lines = bytes.textLines()
        assertEquals(1, bytes.occurrences(CODEPAGE_1252_BYTES))
        assertEquals(1, bytes.occurrences(CUT_BYTES))
        assertTrue(lines.any { it.startsWith("2x Margherita") && it.endsWith("$26.00") })
        assertTrue(lines.any { it.startsWith("  + Extra cheese") && it.endsWith("$1.00") })
        assertTrue(lines.any { it.startsWith("Total:") && it.endsWith("$30.00") })
        assertTrue("PAID" in lines)
    }

    @Test
    fun endOfDayReportPrintsItsSections() = runBlocking {
        // Amounts in cents: netTotal 30500 prints as $305.00 on the TOTAL line, and busiest hour
        // 12 prints as the range 12:00 - 13:00.
        val report = EodReportDto(
            date = "2026-06-19",
            summary = EodSummaryDto(totalOrders = 12, completedOrders = 11, cancelledOrders = 1),
            revenue = EodRevenueDto(subtotal = 30000, tax = 2727, tips = 500, netTotal = 30500),
            paymentBreakdown = mapOf("card" to EodBreakdownEntry(count = 10, total = 28000)),
            orderTypeBreakdown = mapOf("pickup" to EodBreakdownEntry(count = 12, total = 30500)),
            topSellingItems = listOf(EodTopItemDto(name = "Margherita", quantity = 9, revenue = 10800)),
            busiestHour = EodBusiestHourDto(hour = 12, count = 5),
        )

        assertTrue(graph.escPos.printEodReport(printer, report, "Cafe Spatula").isSuccess)
        val bytes = job()
        val lines = bytes.textLines()
        for (section in listOf("END OF DAY", "SUMMARY", "REVENUE", "PAYMENTS", "ORDER TYPES", "TOP SELLERS", "BUSIEST HOUR")) {
            // Each heading must be a whole line on its own.
            assertTrue(section, section in lines)
        }
        assertTrue(lines.any { it.startsWith("Subtotal ") && it.endsWith("$300.00") })
        assertTrue(lines.any { it.startsWith("TOTAL ") && it.endsWith("$305.00") })
        assertTrue(lines.any { it.startsWith("9x Margherita") })
        assertTrue(lines.any { it.startsWith("12:00 - 13:00") && it.endsWith("5 total orders") })
        assertEquals(1, bytes.occurrences(CUT_BYTES))
    }

    @Test
    fun prepDocketsPrintOneCutTicketPerItemWithTheRecipe() = runBlocking {
        // Two Margheritas and one Cola give three tickets, one per unit, each followed by a cut.
        assertTrue(graph.escPos.printPrepDockets(printer, order).isSuccess)
        val bytes = job()
        val lines = bytes.textLines()
        assertEquals(3, bytes.occurrences(CUT_BYTES))
        assertEquals(
            listOf("PREP TICKET  1/3", "PREP TICKET  2/3", "PREP TICKET  3/3"),
            lines.filter { it.startsWith("PREP TICKET") },
        )
        // The order number appears on every ticket.
        assertEquals(3, lines.count { it == "Order #42" })
        // The menu flags Margherita's ingredients for prep; each of its two tickets lists them.
        assertEquals(2, lines.count { it == "  Mozzarella" })
        // The modifier line is repeated on each of Margherita's two tickets.
        assertEquals(2, lines.count { it == "  + Extra cheese" })
    }

    @Test
    fun aStarPrintersDocketsReachStarIoAsOneImagePerTicket() = runBlocking {
        // printed is read statically, so it is cleared first to drop jobs from earlier tests.
        StarPrinter.printed.clear()
        // This printer has a MAC-style address and no port; its job is expected in
        // StarPrinter.printed, not on the listener.
        val star = PrinterDto(id = "p1", name = "Kitchen", ipAddress = "00:11:62:AA:BB:CC")

        assertTrue(graph.escPos.printPrepDockets(star, order).isSuccess)
        val printed = StarPrinter.printed.single()
        assertEquals("00:11:62:AA:BB:CC", printed.identifier)
        // One image and one cut per ticket, three of each.
        assertEquals(3, printed.document.images.size)
        assertEquals(3, printed.document.cuts.size)
    }

    @Test
    fun aPrinterThatRefusesIsMarkedDownAndTheRetryQueuePrintsWhenItIsBack() = runBlocking {
        val queue = PrintRetryQueue(graph.escPos, graph.statusTracker)
        // With the listener stopped the connect is refused, which is expected to return
        // PrinterConnectException and put p1 in the tracker's down set.
        listener.shutdown()
        val failed = graph.escPos.printReceipt(printer, order)
        assertTrue(failed.exceptionOrNull() is PrinterConnectException)
        assertTrue("p1" in graph.statusTracker.down.value)
        queue.enqueue(printer, order)

        val back = PrinterListener()
        // Reopens the same port, so the printer answers again.
        back.start(port)
        try {
            // Collection starts before the background check, which is what leads to the retry.
            val succeeded = async(start = CoroutineStart.UNDISPATCHED) { queue.events.first() }
            // The background check finds it answering again; the tracker reports it back.
            graph.relocator.checkInBackground(listOf(printer))
            assertEquals(PrintRetryQueue.RetryEvent.Succeeded(orderNumber = 42, attempts = 1), withTimeout(10_000) { succeeded.await() })
            assertTrue(graph.statusTracker.down.value.isEmpty())
            // Waits for two captures and expects exactly one of them to be a print job, the
            // retried receipt.
            val receipt = back.awaitJobs(2, 5_000).single { it.isPrintJob }
            assertTrue(receipt.textLines().any { it.startsWith("2   Margherita") })
        } finally {
            back.shutdown()
        }
    }

    @Test
    fun theRetryQueueGivesUpAfterThreeFailedAttempts() = runBlocking {
        val queue = PrintRetryQueue(graph.escPos, graph.statusTracker)
        listener.shutdown()
        queue.enqueue(printer, order)
        val gaveUp = async(start = CoroutineStart.UNDISPATCHED) { queue.events.first() }

        // Each drainPass is one attempt; after MAX_ATTEMPTS − 1 failures the job is still pending.
        repeat(PrintRetryQueue.MAX_ATTEMPTS - 1) { queue.drainPass() }
        assertEquals(1, queue.pendingCount.value)
        // The last failing pass is expected to emit GaveUp and empty the queue.
        queue.drainPass()

        assertEquals(PrintRetryQueue.RetryEvent.GaveUp(orderNumber = 42), withTimeout(5_000) { gaveUp.await() })
        assertEquals(0, queue.pendingCount.value)
    }
}
