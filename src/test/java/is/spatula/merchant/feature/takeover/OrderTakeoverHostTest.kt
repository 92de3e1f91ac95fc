/*
 * Exercises OrderTakeoverHost over a MainViewModel assembled from real collaborators and a
 * PrintingGraph on a local ApiStandIn. One server and one PrinterListener serve the whole class,
 * started in @BeforeClass. Each test gets a new graph, order event stream and ViewModelStore, and
 * tearDown disconnects the live connection and clears the store. show acknowledges orders already
 * pending so only the test's own orders appear, then loads the store and waits for the live
 * connection, settings and first orders. Tests place orders on the server, tap through the
 * overlay, and check order fields on the server, the alarm sound and print jobs at the listener.
 */
package `is`.spatula.merchant.feature.takeover

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ApplicationProvider
import `is`.spatula.merchant.SpatulaMerchantApp
import `is`.spatula.merchant.core.di.soundPlayer
import `is`.spatula.merchant.core.drivers.DriverTrackingHolder
import `is`.spatula.merchant.core.events.OrderDetailSeed
import `is`.spatula.merchant.core.events.OrderEvents
import `is`.spatula.merchant.core.flags.FeatureFlagsRepository
import `is`.spatula.merchant.core.health.DeviceHealth
import `is`.spatula.merchant.core.locale.StoreLocaleHolder
import `is`.spatula.merchant.core.network.ApiHostProvider
import `is`.spatula.merchant.core.network.NetworkMonitor
import `is`.spatula.merchant.core.network.PollScheduler
import `is`.spatula.merchant.core.network.models.SandboxCardRequest
import `is`.spatula.merchant.core.network.models.UpdatePrinterRequest
import `is`.spatula.merchant.core.notifications.PushSubscriptionStore
import `is`.spatula.merchant.core.notifications.TakeoverVisibilityState
import `is`.spatula.merchant.core.orders.OrderCache
import `is`.spatula.merchant.core.preferences.AutoPrintDedupStore
import `is`.spatula.merchant.core.preferences.PrepDocketPreferences
import `is`.spatula.merchant.core.preferences.ScheduledAdvanceGuard
import `is`.spatula.merchant.core.printing.MarketplaceTicketPrinter
import `is`.spatula.merchant.core.printing.PrintRetryQueue
import `is`.spatula.merchant.core.printing.PrintingGraph
import `is`.spatula.merchant.core.printing.isPrintJob
import `is`.spatula.merchant.core.routing.DirectionsRepository
import `is`.spatula.merchant.core.ui.ActionFailures
import `is`.spatula.merchant.core.ui.ProblemCenter
import `is`.spatula.merchant.feature.main.MainViewModel
import `is`.spatula.merchant.stubs.server.ApiStandIn
import `is`.spatula.merchant.stubs.server.PrinterListener
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The takeover overlay as the root shows it: OrderTakeoverHost over MainViewModel with its real
 * collaborators on the API stand-in, the front printer (auto-print) pointed at a printer listener.
 * The real app supplies the sound player the host looks up.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = SpatulaMerchantApp::class, qualifiers = "w1280dp-h800dp")
class OrderTakeoverHostTest {

    companion object {
        /**
         * Shared by every test in the class, so orders from earlier tests stay on the server;
         * show's acknowledgement step keeps them out of later takeovers.
         */
        private val standIn = ApiStandIn()
        private val listener = PrinterListener()
        private lateinit var base: String
        private var printerPort = 0

        @BeforeClass @JvmStatic
        fun start() {
            base = standIn.start()
            System.setProperty(ApiHostProvider.API_HOST_PROPERTY, base)
            // printerPort stays 0 until here and must be set before any show points prn_front at
            // it.
            printerPort = listener.start()
        }

        @AfterClass @JvmStatic
        fun stop() {
            System.clearProperty(ApiHostProvider.API_HOST_PROPERTY)
            standIn.shutdown()
            listener.shutdown()
        }
    }

    @get:Rule
    val rule = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<SpatulaMerchantApp>()
    private val graph = PrintingGraph(base)
    private val orderEvents = OrderEvents()
    private val store = ViewModelStore()
    private val opened = mutableListOf<String>()

    @After
    fun tearDown() {
        // Disconnecting the live connection and clearing the store, which calls onCleared on its
        // view models, releases this test's view model before the next test builds its own.
        graph.live.disconnect()
        store.clear()
    }

    /**
     * Shows the host over a new view model. Every order waiting on the server but [keep] counts as
     * handled, so only this test's orders take over.
     */
    private fun show(vararg keep: String): MainViewModel {
        val net = graph.net
        net.deviceAuth.saveDeviceAuth(standIn.issueToken(), "store_surry_hills", "Spatula Test Kitchen", "s", "t", "en-AU")
        // Points the front printer on the server at the listener with auto-print on, so accepted
        // orders print there.
        runBlocking { net.api.updatePrinter("prn_front", UpdatePrinterRequest(port = printerPort, autoPrint = true)) }
        // Ids of orders pending on the server, minus those the test keeps; these are acknowledged
        // below.
        val waiting = runBlocking { net.api.getOrders(status = "pending") }.data!!.map { it.id } - keep.toSet()
        val problems = ProblemCenter()
        val dedup = AutoPrintDedupStore(app)
        // Built through a ViewModelProvider on the test's own store so tearDown can clear it; one
        // ProblemCenter and one dedup store are passed to every collaborator that takes them, and
        // to the view model.
        val vm = ViewModelProvider(
            store,
            viewModelFactory {
                initializer {
                    MainViewModel(
                        app, net.api, net.deviceAuth, graph.escPos, orderEvents, OrderDetailSeed(),
                        PushSubscriptionStore(app), PrintRetryQueue(graph.escPos, graph.statusTracker), StoreLocaleHolder(),
                        DriverTrackingHolder(), graph.templates, PrepDocketPreferences(app), graph.live, PollScheduler(), dedup,
                        ScheduledAdvanceGuard(app), DirectionsRepository(), OrderCache(orderEvents), graph.statusTracker,
                        ActionFailures(app, problems), MarketplaceTicketPrinter(net.api, graph.escPos, dedup), problems,
                        DeviceHealth(app), NetworkMonitor(app), FeatureFlagsRepository(net.api, app), graph.relocator,
                    )
                }
            },
        )[MainViewModel::class.java]
        // Acknowledging before the content is set means earlier orders never take over the screen.
        waiting.forEach(vm::acknowledgeOrder)
        rule.setContent { OrderTakeoverHost(viewModel = vm, onOrderClick = { opened += it }) }
        // As the main route does: the store loads and the live connection opens.
        vm.loadStore()
        // Settings loaded (their prep times) and the first order load done.
        awaitUntil { graph.live.connected.value && vm.uiState.value.autoAcceptTimeoutSeconds > 0 && vm.uiState.value.pendingOrders.isNotEmpty() }
        return vm
    }

    /** Waits for [done] while letting replies from the stand-in reach the main looper. */
    private fun awaitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        // Same wall-clock polling as elsewhere: flush Compose, run due looper tasks, sleep 20 ms,
        // and fail with "Timed out" once the deadline passes.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            rule.waitForIdle()
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun tap(matcher: SemanticsMatcher) {
        // Taps the first clickable node matching matcher; onFirst fails the test if none exists.
        rule.onAllNodes(matcher and hasClickAction()).onFirst().performClick()
        // The takeovers hand a tap on after a short press animation.
        rule.mainClock.advanceTimeBy(500)
    }

    private fun tap(text: String) = tap(hasText(text))

    /** Picks [reason] in the reject dialog and confirms it. */
    private fun rejectWith(reason: String) {
        // Both taps only match nodes inside a dialog, so the reason and the confirm button are not
        // confused with same-named buttons in the takeover behind it.
        tap(hasText(reason) and hasAnyAncestor(isDialog()))
        tap(hasText("Reject") and hasAnyAncestor(isDialog()))
    }

    /**
     * An order field from the server as text; JsonNull and non-primitive values give null, and an
     * unknown order id fails on !!.
     */
    private fun field(id: String, name: String) = (standIn.order(id)!![name] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    private fun printJobs() = listener.jobs.count { it.isPrintJob }

    /**
     * An ISO-8601 instant minutesAhead minutes from now; 180 gives three hours ahead.
     */
    private fun scheduledFor(minutesAhead: Long) = Instant.now().plusSeconds(minutesAhead * 60).toString()

    @Test
    fun aNewOrderRingsAcceptWith20MinutesConfirmsPrintsAndOffersBusyThenTheNextIsRejectedWithAReason() {
        val vm = show()
        val accepted = standIn.placeOrder(customerName = "Nina Accept")
        awaitUntil { shows("New order · Pickup") && shows("Nina Accept") }
        // A new order must ring the alarm and mark the takeover as showing.
        assertTrue(app.soundPlayer.isAlarmRinging())
        assertTrue(TakeoverVisibilityState.showing)

        // The job count before accepting, so the auto-print can be told apart from earlier jobs.
        val jobs = printJobs()
        tap("20 min")
        tap("Accept · 20 min")
        awaitUntil { field(accepted, "status") == "confirmed" }
        assertEquals("20", field(accepted, "prepTimeMinutes"))
        // Pickup prep is 15 minutes: the 5 extra are offered as busy mode.
        assertEquals(5, vm.busyOffer.value)
        awaitUntil { printJobs() > jobs }

        val rejected = standIn.placeOrder(customerName = "Rex Reject")
        awaitUntil { shows("Rex Reject") }
        tap("Reject")
        rejectWith("Closing soon")
        awaitUntil { field(rejected, "status") == "cancelled" }
        // The picked reason is stored as a code: Closing soon becomes closing_soon.
        assertEquals("closing_soon", field(rejected, "cancellationReason"))
        // With no order left waiting, the takeover must hide and the alarm stop.
        awaitUntil { !TakeoverVisibilityState.showing }
        assertFalse(app.soundPlayer.isAlarmRinging())
    }

    @Test
    fun aScheduledBatchIsAcceptedOneByOneRejectedWithAReasonAndAcceptedAllAtOnce() {
        // Four scheduled pickups three hours ahead, all kept by show so they form one batch.
        val (ava, ben, cal, dan) = listOf("Ava", "Ben", "Cal", "Dan").map {
            standIn.placeOrder("pickup", "Sched $it", "isScheduled" to true, "scheduledFor" to scheduledFor(180))
        }
        show(ava, ben, cal, dan)
        awaitUntil { shows("Scheduled orders") && shows("Accept all (4)") }
        assertTrue(app.soundPlayer.isAlarmRinging())

        val jobs = printJobs()
        // Per-order buttons are found inside the card holding that customer's name; the Accept all
        // count drops from 4 to 3 to 2 as orders are handled.
        tap(hasText("Accept") and hasAnyAncestor(hasText("Sched Ava")))
        awaitUntil { field(ava, "status") == "confirmed" && shows("Accept all (3)") }
        awaitUntil { printJobs() > jobs }

        tap(hasText("Reject") and hasAnyAncestor(hasText("Sched Ben")))
        rejectWith("Items unavailable")
        awaitUntil { field(ben, "status") == "cancelled" && shows("Accept all (2)") }
        // For these orders, Items unavailable is stored as the code item_unavailable.
        assertEquals("item_unavailable", field(ben, "cancellationReason"))

        tap("Accept all (2)")
        awaitUntil { field(cal, "status") == "confirmed" && field(dan, "status") == "confirmed" }
        awaitUntil { !shows("Scheduled orders") }
    }

    @Test
    fun thePrepReminderMarksTheScheduledOrderStartedAndOpensIt() {
        // Already confirmed, due in 10 minutes with 15 minutes of prep, so its start point is
        // already 5 minutes past.
        val id = standIn.placeOrder(
            "pickup", "Pia Prep",
            "isScheduled" to true, "scheduledFor" to scheduledFor(10), "status" to "confirmed", "prepTimeMinutes" to 15,
        )
        show()
        awaitUntil { shows("TIME TO START THIS SCHEDULED ORDER") && shows("Pia Prep") }
        tap("Start preparing")
        awaitUntil { field(id, "status") == "preparing" }
        // Starting must also open the order through onOrderClick, exactly once.
        assertEquals(listOf(id), opened)
    }

    @Test
    fun aMarketplaceOrderIsAcceptedWithItsTicketPrintedAndTheNextDeniedWithAReason() {
        // The attributes shared by both orders; both are kept by show, and the takeover offers 25
        // minutes for them.
        val marketplace = arrayOf("source" to "ubereats", "courierControlled" to true, "deliveryFulfillmentMode" to "marketplace")
        val accepted = standIn.placeOrder("delivery", "Mo Market", *marketplace)
        val denied = standIn.placeOrder("delivery", "Dee Deny", *marketplace)
        show(accepted, denied)
        awaitUntil { shows("Mo Market") && shows("Accept · 25 min") }

        val jobs = printJobs()
        tap("Accept · 25 min")
        awaitUntil { field(accepted, "status") == "confirmed" }
        assertEquals("25", field(accepted, "prepTimeMinutes"))
        awaitUntil { printJobs() > jobs }

        awaitUntil { shows("Dee Deny") }
        tap("Deny")
        rejectWith("Items unavailable")
        awaitUntil { field(denied, "status") == "cancelled" }
        // Unlike the scheduled batch, the denial reason is stored as its label, not as a code.
        assertEquals("Items unavailable", field(denied, "cancellationReason"))
    }

    @Test
    fun aCourierOrderIsDispatchedNow() {
        show()
        // Placed after show, so it arrives while the host is already running.
        val id = standIn.placeOrder(
            "delivery", "Cora Courier",
            "courierControlled" to true, "deliveryFulfillmentMode" to "courier",
        )
        awaitUntil { shows("COURIER DELIVERY") && shows("Cora Courier") }
        tap("Dispatch now")
        // Dispatch must confirm the order and record a courier order id on it.
        awaitUntil { field(id, "status") == "confirmed" && field(id, "shipdayOrderId") != null }
    }

    @Test
    fun aCourierPaymentRefusedAtAcceptShowsItsErrorInThatOrdersTakeover() {
        show()
        // The sandbox card is set to fail with insufficient_funds before the order arrives.
        runBlocking { graph.net.api.setSandboxCard(SandboxCardRequest("insufficient_funds")) }
        val id = standIn.placeOrder("delivery", "Dot Declined")
        awaitUntil { shows("Dot Declined") && shows("Send a courier") }
        // onNode requires exactly one toggleable node on screen; switching it on makes accepting
        // ask for payment.
        rule.onNode(isToggleable()).performClick()
        tap("Accept · 25 min")
        awaitUntil { shows("Accept and pay") }
        tap(hasText("Accept and pay", substring = true))
        awaitUntil { shows("insufficient funds") }
        // The error must appear in that order's takeover while it stays open, and no courier order
        // id may be stored.
        assertTrue(shows("Dot Declined"))
        assertEquals(null, field(id, "shipdayOrderId"))
    }
}
