package `is`.spatula.merchant.feature.orderdetail

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import `is`.spatula.merchant.core.drivers.DriverTrackingHolder
import `is`.spatula.merchant.core.events.OrderDetailSeed
import `is`.spatula.merchant.core.events.OrderEvents
import `is`.spatula.merchant.core.flags.FeatureFlagsRepository
import `is`.spatula.merchant.core.locale.StoreLocale
import `is`.spatula.merchant.core.network.LiveUpdatesClient
import `is`.spatula.merchant.core.network.TestNetwork
import `is`.spatula.merchant.core.network.models.SandboxCardRequest
import `is`.spatula.merchant.core.network.models.UpdatePrinterRequest
import `is`.spatula.merchant.core.orders.OrderCache
import `is`.spatula.merchant.core.preferences.PrepDocketPreferences
import `is`.spatula.merchant.core.printing.PrintingGraph
import `is`.spatula.merchant.core.printing.isPrintJob
import `is`.spatula.merchant.core.shipday.ShipdayStoreStateHolder
import `is`.spatula.merchant.core.walkthrough.WalkthroughProvider
import `is`.spatula.merchant.stubs.server.ApiStandIn
import `is`.spatula.merchant.stubs.server.PrinterListener
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The order detail screen and its view model, wired as Hilt wires them, on the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1600dp")
class OrderDetailTest {

    @get:Rule
    val rule = createComposeRule()

    private val standIn = ApiStandIn()
    private val base = standIn.start()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val net = TestNetwork(app).apply {
        deviceAuth.saveDeviceAuth(standIn.issueToken(), "store_surry_hills", "Spatula Test Kitchen", "s", "t", "en-AU")
        hosts.commitPairedHost(base)
    }
    private val live = LiveUpdatesClient(net.client, net.hosts, net.deviceAuth)

    @After
    fun tearDown() {
        live.disconnect()
        standIn.shutdown()
    }

    /**
     * Polls done while settling Compose and running due main-looper tasks, and fails with
     * IllegalStateException after timeoutMs.
     */
    private fun awaitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            rule.waitForIdle()
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Clicks the last clickable node whose text is exactly text. When a dialog repeats a label
     * from the screen beneath it, as Change status does, the later node is the one tapped.
     */
    private fun tap(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()

    private fun order(id: String): JsonObject = standIn.order(id)!!

    /**
     * Returns a primitive field's content as text, so booleans and numbers come back as "true" or
     * "10", and a missing key gives null.
     */
    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content

    private fun open(orderId: String, openChat: Boolean = false, prepDocket: String? = null) {
        // Saves the order-detail tour as seen, synchronously through commit, before the screen is
        // composed.
        app.getSharedPreferences("walkthrough", Context.MODE_PRIVATE).edit().putBoolean("tour_seen_order_detail", true).commit()
        // When a printer id is given, that printer is set to print prep dockets in BOTH mode.
        val prep = PrepDocketPreferences(app).apply { prepDocket?.let { setMode(it, PrepDocketPreferences.Mode.BOTH) } }
        val events = OrderEvents()
        val vm = OrderDetailViewModel(
            app, net.api, PrintingGraph(net).escPos, prep, events, OrderDetailSeed(), OrderCache(events), live,
            ShipdayStoreStateHolder(), FeatureFlagsRepository(net.api, app), DriverTrackingHolder(),
            SavedStateHandle(mapOf("orderId" to orderId)),
        )
        rule.setContent { WalkthroughProvider { OrderDetailScreen(onBack = {}, openChat = openChat, vm = vm) } }
    }

    @Test
    fun aPickupShowsItsReceiptPrintsBothDocketsAndMovesOnWithUndo() {
        val listener = PrinterListener()
        val port = listener.start()
        // Points the front printer at the local listener's port, so print jobs reach the listener.
        runBlocking { net.api.updatePrinter("prn_front", UpdatePrinterRequest(port = port)) }
        open("ord_1004", prepDocket = "prn_front")
        awaitUntil { shows("Olivia Brown") && shows("Extra shot") }
        assertTrue(shows("1× Latte (Large)"))
        assertTrue(shows(StoreLocale.default.formatMoney(610)))
        assertTrue(shows("Ready"))

        rule.onNodeWithContentDescription("Print receipt").performClick()
        awaitUntil { listener.jobs.size >= 1 }
        rule.onNodeWithContentDescription("Print prep docket").performClick()
        awaitUntil { listener.jobs.size >= 2 }
        // awaitJobs waits up to five seconds for two jobs, and every one must be a real print job.
        assertTrue(listener.awaitJobs(2, 5_000).all { it.isPrintJob })
        listener.shutdown()

        rule.onNodeWithContentDescription("More actions").performClick()
        // For a ready pickup the only target is Completed, so the dialog offers Mark as Completed
        // and the second Change status confirms it.
        tap("Change status")
        awaitUntil { shows("Mark as Completed") }
        tap("Change status")
        awaitUntil { order("ord_1004").text("status") == "completed" }
        awaitUntil { shows("Undo") }
    }

    @Test
    fun theChatLoadsMarksReadSendsAndFollowsTheLiveSignal() {
        // Connected before opening, so the customer's later message can reach the screen through
        // the live signal.
        live.connect()
        open("ord_1002", openChat = true)
        awaitUntil { shows("Messages") && rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // Opening the chat marks the order's messages read, which removes it from the server's
        // unread list.
        awaitUntil { runBlocking { net.api.getUnreadChats() }.data!!.none { it.orderId == "ord_1002" } }

        // Send stays disabled while the message field is empty.
        rule.onNodeWithContentDescription("Send message").assertIsNotEnabled()
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("On its way in 10")
        rule.onNodeWithContentDescription("Send message").performClick()
        awaitUntil { runBlocking { net.api.getOrderMessages("ord_1002") }.data!!.any { it.message == "On its way in 10" && it.senderType == "store" } }

        standIn.customerMessage("ord_1002", "Can you add napkins?")
        awaitUntil { shows("Can you add napkins?") }
    }

    @Test
    fun aReceiptGoesToTheCustomerAndAnotherAddressButNotAnInvalidOne() {
        open("ord_1002")
        awaitUntil { shows("Email receipt") }
        tap("Email receipt")
        awaitUntil { shows("Customer's email") }
        tap("Send")
        // The customer's stored address is shown masked in the confirmation.
        awaitUntil { shows("Receipt sent to noa***@example.com") }
        tap("Done")

        tap("Email receipt")
        awaitUntil { shows("Another address") }
        tap("Another address")
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("not-an-address")
        // Invalid input shows the error and disables Send, which is taken with onLast because more
        // than one node reads Send.
        awaitUntil { shows("Enter a valid email address") }
        rule.onAllNodes(hasText("Send") and hasClickAction()).onLast().assertIsNotEnabled()
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("owner@example.com")
        tap("Send")
        awaitUntil { shows("Receipt sent to owner@example.com") }
    }

    @Test
    fun shipdayDispatchThenACourierWithDriverTimeWhoseDispatchMovesLater() {
        open("ord_1002")
        awaitUntil { shows("Dispatch via Shipday") }
        tap("Dispatch via Shipday")
        // The dispatch counts as done only once the order's nested dispatch object reports
        // syncStatus "sent".
        awaitUntil { order("ord_1002")["shipday"]?.jsonObject?.text("syncStatus") == "sent" }

        tap("Send a courier")
        awaitUntil { shows("Send a courier?") && shows("Courier cost") }
        tap("Send courier")
        awaitUntil { order("ord_1002").text("courierControlled") == "true" }
        // The dispatch time is read once courier control is set, and +5 min must then move it
        // exactly 300 seconds later.
        val dispatchAt = Instant.parse(order("ord_1002").text("courierDispatchAt"))
        awaitUntil { shows("Courier dispatches at") }
        tap("+5 min")
        awaitUntil { Instant.parse(order("ord_1002").text("courierDispatchAt")) == dispatchAt.plusSeconds(300) }
    }

    @Test
    fun aFailedCourierOffersDeliveringItYourself() {
        runBlocking { net.api.setSandboxCard(SandboxCardRequest("insufficient_funds")) }
        val id = standIn.placeOrder("delivery", "Ruby Fox")
        open(id)
        awaitUntil { shows("Send a courier") }
        tap("Send a courier")
        awaitUntil { shows("Send a courier?") }
        tap("Send courier")
        awaitUntil { shows("insufficient funds") }
        tap("Deliver it yourself")
        awaitUntil { shows("You're delivering this order") }
        // An absent courierControlled field counts as false here.
        assertEquals("false", order(id).text("courierControlled") ?: "false")
    }

    @Test
    fun runningBehindIsSentAndTheRefundNeedsTheManagersPin() {
        open("ord_1009")
        awaitUntil { shows("Running behind") && shows("Refund") }
        tap("Running behind")
        tap("+10 min")
        awaitUntil { order("ord_1009").text("delayMinutes") == "10" }

        tap("Refund")
        awaitUntil { shows("A manager PIN is needed") }
        "5678".forEach { tap(it.toString()) }
        awaitUntil { shows("A manager PIN is required") }
        assertEquals("0", order("ord_1009").text("refundedAmount") ?: "0")
        "1234".forEach { tap(it.toString()) }
        awaitUntil { order("ord_1009").text("paymentStatus") == "refunded" }
        assertEquals(order("ord_1009").text("total"), order("ord_1009").text("refundedAmount"))
    }
}
