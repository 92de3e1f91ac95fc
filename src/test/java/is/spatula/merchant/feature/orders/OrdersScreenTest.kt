package `is`.spatula.merchant.feature.orders

import android.app.Application
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import `is`.spatula.merchant.core.events.OrderEvents
import `is`.spatula.merchant.core.flags.FeatureFlagsRepository
import `is`.spatula.merchant.core.network.LiveUpdatesClient
import `is`.spatula.merchant.core.network.NetworkMonitor
import `is`.spatula.merchant.core.network.PollScheduler
import `is`.spatula.merchant.core.network.TestNetwork
import `is`.spatula.merchant.core.network.models.UpdatePrinterRequest
import `is`.spatula.merchant.core.orders.OrderCache
import `is`.spatula.merchant.core.preferences.ActiveOrdersSnapshotStore
import `is`.spatula.merchant.core.preferences.AutoPrintDedupStore
import `is`.spatula.merchant.core.preferences.KitchenModePreferences
import `is`.spatula.merchant.core.preferences.SchedulePromotePreferences
import `is`.spatula.merchant.core.printing.MarketplaceTicketPrinter
import `is`.spatula.merchant.core.printing.PrintRetryQueue
import `is`.spatula.merchant.core.printing.PrintingGraph
import `is`.spatula.merchant.core.printing.isPrintJob
import `is`.spatula.merchant.core.printing.textLines
import `is`.spatula.merchant.stubs.server.ApiStandIn
import `is`.spatula.merchant.stubs.server.PrinterListener
import java.net.ServerSocket
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The orders list with its view model, wired as Hilt wires them, on the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2400dp")
class OrdersScreenTest {

    @get:Rule
    val rule = createComposeRule()

    // A port chosen up front, so the listener reuses its address and a restart binds it again.
    private val port = ServerSocket(0).use { it.localPort }
    private val standIn = ApiStandIn()
    private val base = standIn.start(port)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val net = TestNetwork(app).apply {
        deviceAuth.saveDeviceAuth(standIn.issueToken(), "store_surry_hills", "Spatula Test Kitchen", "s", "t", "en-AU")
        hosts.commitPairedHost(base)
    }
    private val printing = PrintingGraph(base)
    private val orderEvents = OrderEvents()
    private val live = LiveUpdatesClient(net.client, net.hosts, net.deviceAuth)
    /**
     * The test keeps this scheduler so nextPoll can read the current poll wait from it.
     */
    private val pollScheduler = PollScheduler()
    private val listener = PrinterListener()

    @After
    fun tearDown() {
        live.disconnect()
        listener.shutdown()
        standIn.shutdown()
    }

    /**
     * Returns once the first seeded order's customer shows, which means the initial load has
     * rendered.
     */
    private fun show(): OrdersViewModel {
        val vm = OrdersViewModel(
            app, net.api, net.deviceAuth, printing.escPos, orderEvents, NetworkMonitor(app),
            SchedulePromotePreferences(app), KitchenModePreferences(app),
            PrintRetryQueue(printing.escPos, printing.statusTracker), live, pollScheduler, OrderCache(orderEvents),
            ActiveOrdersSnapshotStore(app), MarketplaceTicketPrinter(net.api, printing.escPos, AutoPrintDedupStore(app)),
            FeatureFlagsRepository(net.api, app),
        )
        rule.setContent { OrdersScreen(onOrderClick = {}, header = {}, viewModel = vm) }
        awaitUntil { shows("Mia Chen") }
        return vm
    }

    /** Waits for [done] while letting replies from the stand-in reach the main looper. */
    private fun awaitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // On timeout, the message lists the semantics of every node with text, to show what
            // the screen held instead.
            check(System.currentTimeMillis() < end) {
                "Timed out; showing " + rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().map { it.config }
            }
            rule.waitForIdle()
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** Lets the poll loop's wait run out, so its next fetch goes out. */
    private fun nextPoll() =
        ShadowLooper.idleMainLooper(pollScheduler.nextDelayMs(60_000) + 1_000, TimeUnit.MILLISECONDS)

    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun printJobs() = listener.jobs.filter { it.isPrintJob }

    private fun status(id: String) = standIn.order(id)!!.getValue("status").jsonPrimitive.content

    private fun click(matcher: SemanticsMatcher) = rule.onAllNodes(matcher and hasClickAction()).onFirst().performClick()

    /**
     * Matches a node reading any one of labels that sits under an ancestor reading customer, which
     * scopes a button to a single order's card. reduce needs at least one label.
     */
    private fun inCard(customer: String, vararg labels: String) =
        labels.map { hasText(it) }.reduce { a, b -> a or b } and hasAnyAncestor(hasText(customer))

    /**
     * Returns the top edge in root coordinates of the first node reading text, so two cards'
     * vertical order can be compared.
     */
    private fun top(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().first().boundsInRoot.top

    @Test
    fun seededOrdersListUnderTheirTabsAndSearchAndFiltersNarrowThem() {
        show()
        awaitUntil { shows("Done 3") }
        // The tab labels carry their counts, so these match the seeded totals.
        assertTrue(shows("Active 7") && shows("Scheduled 1"))
        // READY band: the pickup waiting at the counter ranks above the older delivery on the road.
        assertTrue(top("Olivia Brown") < top("Liam Taylor"))

        click(hasContentDescription("Search orders"))
        rule.onNode(hasSetTextAction()).performTextInput("Noah")
        awaitUntil { !shows("Mia Chen") }
        assertTrue(shows("Noah Williams"))
        click(hasContentDescription("Clear search"))

        click(hasContentDescription("Filter orders"))
        click(hasText("Delivery"))
        awaitUntil { !shows("Mia Chen") }
        assertTrue(shows("Noah Williams") && shows("Grace K.") && !shows("Olivia Brown"))
        // Clicking Delivery a second time turns that filter off before the next one is tried.
        click(hasText("Delivery"))

        click(hasText("Ready and out"))
        awaitUntil { !shows("Noah Williams") }
        assertTrue(shows("Olivia Brown") && shows("Liam Taylor") && !shows("Mia Chen"))

        click(hasText("Done 3"))
        awaitUntil { shows("Ava Martin") }
        assertTrue(shows("Showing the last 12 hours") && !shows("Olivia Brown"))
        click(hasText("Scheduled 1"))
        awaitUntil { !shows("Ava Martin") }
        assertTrue(shows("Lucas Harris"))
    }

    @Test
    fun theCtaWalksAnOrderToCompletedOnTheServerUndoRevertsAndReprintsReachThePrinter() {
        val printerPort = listener.start()
        runBlocking { net.api.updatePrinter("prn_front", UpdatePrinterRequest(port = printerPort)) }
        show()

        // Each step gives the button's long and short labels, since the card may show either, and
        // the status the server must then hold.
        val steps = listOf(
            listOf("Accept order", "Accept") to "confirmed",
            listOf("Start preparing", "Start") to "preparing",
            listOf("Mark ready", "Ready") to "ready",
            listOf("Complete order", "Done") to "completed",
        )
        for ((labels, next) in steps) {
            awaitUntil { rule.onAllNodes(inCard("Mia Chen", *labels.toTypedArray())).fetchSemanticsNodes().isNotEmpty() }
            click(inCard("Mia Chen", *labels.toTypedArray()))
            awaitUntil { status("ord_1001") == next }
        }
        awaitUntil { shows("Order #1001: Completed") && !shows("Mia Chen") }
        // Undo after completion returns the order to ready and puts its card back.
        click(hasText("Undo"))
        awaitUntil { status("ord_1001") == "ready" && shows("Mia Chen") }

        click(hasContentDescription("Reprint") and hasAnyAncestor(hasText("Mia Chen")))
        awaitUntil { printJobs().size == 1 }
        assertTrue(printJobs().single().textLines().any { "1001" in it })

        // A long press starts multi-select, and each later tap adds one card to the selection.
        rule.onNode(hasText("Olivia Brown")).performTouchInput { longClick() }
        awaitUntil { shows("1 selected") }
        click(hasText("Liam Taylor"))
        awaitUntil { shows("2 selected") }
        click(hasText("Reprint all"))
        // Two more jobs, one per selected order, make three in all, and the selection then ends.
        awaitUntil { printJobs().size == 3 }
        assertTrue(!shows("selected"))
    }

    @Test
    fun newOrdersArriveByLiveSignalAndPollAndArrivalsWhileOfflineAreCounted() {
        live.connect()
        val vm = show()
        awaitUntil { live.connected.value }
        standIn.placeOrder(customerName = "Zoe Live")
        awaitUntil { shows("Zoe Live") }

        // With the live signal gone, the new order can only arrive through the next poll.
        live.disconnect()
        standIn.placeOrder(customerName = "Zed Poll")
        nextPoll()
        awaitUntil { shows("Zed Poll") }

        assertTrue(!shows("Offline"))
        standIn.shutdown()
        nextPoll()
        awaitUntil { shows("Offline") }
        // The stand-in stamps orders in whole seconds: these arrive after the second the list went offline.
        val wentOffline = vm.offlineSince!!.epochSecond
        awaitUntil { Instant.now().epochSecond > wentOffline }
        standIn.placeOrder(customerName = "Ana Offline")
        standIn.placeOrder(customerName = "Ben Offline")
        standIn.start(port)
        click(hasText("Retry"))
        // The banner counts only the two orders placed after going offline, and the full offline
        // notice is gone.
        awaitUntil { shows("2 orders arrived while offline") && shows("Ana Offline") }
        assertTrue(!shows("Offline. Orders"))
        click(hasText("Dismiss"))
        awaitUntil { !shows("arrived while offline") }
    }
}
