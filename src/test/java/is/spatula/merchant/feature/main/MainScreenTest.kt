/*
 * Exercises MainScreen with a real MainViewModel and OrdersViewModel against one ApiStandIn server
 * that the whole class shares. The companion starts the server and sets the API host property
 * before any instance exists. Each instance then builds a PrintingGraph on that base, and the lazy
 * vm saves a device auth and places both view models in a ViewModelStore, which show() hands to
 * the composition as its LocalViewModelStoreOwner. Tests drive the header, tab bar, dialogs and
 * printer warnings through click and inDialog. They then check the server's stored record with
 * storeValue, or the view model's uiState. tearDown disconnects the live link and clears the store
 * after each test.
 */
package `is`.spatula.merchant.feature.main

import android.app.Application
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ApplicationProvider
import `is`.spatula.merchant.SpatulaMerchantApp
import `is`.spatula.merchant.core.drivers.DriverTrackingHolder
import `is`.spatula.merchant.core.events.OrderDetailSeed
import `is`.spatula.merchant.core.events.OrderEvents
import `is`.spatula.merchant.core.flags.FeatureFlagsRepository
import `is`.spatula.merchant.core.health.DeviceHealth
import `is`.spatula.merchant.core.locale.StoreLocaleHolder
import `is`.spatula.merchant.core.network.ApiHostProvider
import `is`.spatula.merchant.core.network.NetworkMonitor
import `is`.spatula.merchant.core.network.PollScheduler
import `is`.spatula.merchant.core.network.models.PrinterDto
import `is`.spatula.merchant.core.notifications.PushSubscriptionStore
import `is`.spatula.merchant.core.orders.OrderCache
import `is`.spatula.merchant.core.preferences.ActiveOrdersSnapshotStore
import `is`.spatula.merchant.core.preferences.AutoPrintDedupStore
import `is`.spatula.merchant.core.preferences.KitchenModePreferences
import `is`.spatula.merchant.core.preferences.PrepDocketPreferences
import `is`.spatula.merchant.core.preferences.ScheduledAdvanceGuard
import `is`.spatula.merchant.core.preferences.SchedulePromotePreferences
import `is`.spatula.merchant.core.printing.MarketplaceTicketPrinter
import `is`.spatula.merchant.core.printing.PrintRetryQueue
import `is`.spatula.merchant.core.printing.PrintingGraph
import `is`.spatula.merchant.core.routing.DirectionsRepository
import `is`.spatula.merchant.core.ui.ActionFailures
import `is`.spatula.merchant.core.ui.ProblemCenter
import `is`.spatula.merchant.feature.orders.OrdersViewModel
import `is`.spatula.merchant.stubs.server.ApiStandIn
import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * MainScreen with MainViewModel and the orders list built from their real collaborators (as
 * their Hilt factories build them) on the API stand-in, under the real app (its sound player and
 * printer fixer come from its Hilt graph).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = SpatulaMerchantApp::class, qualifiers = "w360dp-h800dp")
class MainScreenTest {

    /**
     * The server is started once for the whole class rather than once per test.
     */
    companion object {
        private val standIn = ApiStandIn()
        private lateinit var base: String

        @BeforeClass @JvmStatic
        fun startStandIn() {
            // base is lateinit and is read by the graph field initializer. It must therefore be
            // set here, before JUnit constructs any test instance.
            base = standIn.start()
            System.setProperty(ApiHostProvider.API_HOST_PROPERTY, base)
        }

        @AfterClass @JvmStatic
        fun stopStandIn() {
            System.clearProperty(ApiHostProvider.API_HOST_PROPERTY)
            standIn.shutdown()
        }
    }

    @get:Rule
    val rule = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A new graph is built for each test instance on the shared base.
     */
    private val graph = PrintingGraph(base)
    private val orderEvents = OrderEvents()
    /**
     * This scheduler goes only to MainViewModel; OrdersViewModel is given its own.
     */
    private val pollScheduler = PollScheduler()
    /**
     * Owns both view models. It is cleared in tearDown so their work stops between tests.
     */
    private val store = ViewModelStore()
    /**
     * Ids handed to onOpenOrder, in call order.
     */
    private val opened = mutableListOf<String>()
    /**
     * Ids handed to onOpenGateOrder. The chat test expects exactly its new order's id here.
     */
    private val openedWithChat = mutableListOf<String>()

    /**
     * Built on first use. It saves a freshly issued token first, so both view models start with a
     * device auth, then builds them through one factory whose initializers are chosen by view
     * model class.
     */
    private val vm: MainViewModel by lazy {
        val net = graph.net
        net.deviceAuth.saveDeviceAuth(standIn.issueToken(), "store_1", "Cafe", "cafe", "t1", null)
        val problems = ProblemCenter()
        val dedup = AutoPrintDedupStore(app)
        val factory = viewModelFactory {
            initializer {
                MainViewModel(
                    app, net.api, net.deviceAuth, graph.escPos, orderEvents, OrderDetailSeed(),
                    PushSubscriptionStore(app), PrintRetryQueue(graph.escPos, graph.statusTracker), StoreLocaleHolder(),
                    DriverTrackingHolder(), graph.templates, PrepDocketPreferences(app), graph.live, pollScheduler, dedup,
                    ScheduledAdvanceGuard(app), DirectionsRepository(), OrderCache(orderEvents), graph.statusTracker,
                    ActionFailures(app, problems), MarketplaceTicketPrinter(net.api, graph.escPos, dedup), problems,
                    DeviceHealth(app), NetworkMonitor(app), FeatureFlagsRepository(net.api, app), graph.relocator,
                )
            }
            // Gets its own NetworkMonitor, PollScheduler, print retry queue, order cache and
            // feature flags. It shares orderEvents, the dedup store and the graph's printer, live
            // link and status tracker with MainViewModel.
            initializer {
                OrdersViewModel(
                    app, net.api, net.deviceAuth, graph.escPos, orderEvents, NetworkMonitor(app),
                    SchedulePromotePreferences(app), KitchenModePreferences(app),
                    PrintRetryQueue(graph.escPos, graph.statusTracker), graph.live, PollScheduler(), OrderCache(orderEvents),
                    ActiveOrdersSnapshotStore(app), MarketplaceTicketPrinter(net.api, graph.escPos, dedup),
                    FeatureFlagsRepository(net.api, app),
                )
            }
        }
        // The orders list's view model waits in the store the screen reads, under its default key.
        ViewModelProvider(store, factory)[OrdersViewModel::class.java]
        // This is the value of the lazy block. The OrdersViewModel line above runs only to fill
        // the store.
        ViewModelProvider(store, factory)[MainViewModel::class.java]
    }
    /**
     * Handed to the composition, so view model lookups inside MainScreen resolve to the store
     * above.
     */
    private val owner = object : ViewModelStoreOwner {
        override val viewModelStore = store
    }

    @After
    fun tearDown() {
        // Closes any live link a test opened so it does not carry over to the next test on the
        // shared server.
        graph.live.disconnect()
        store.clear()
    }

    /**
     * MainScreen as MainNavContent shows it once the main route has loaded the store; the orders
     * list finds its view model as with Hilt.
     */
    private fun show() {
        // Reading vm here runs the lazy setup before loadStore is called.
        val viewModel = vm
        viewModel.loadStore()
        rule.setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                // The tab body renders a plain "content of <TAB>" label, so tests can tell which
                // tab is selected.
                MainScreen(onOpenOrder = { opened += it }, onOpenGateOrder = { openedWithChat += it }, viewModel = viewModel) { tab ->
                    Text("content of ${tab.name}")
                }
            }
        }
        // The device auth saved the name "Cafe", so seeing this name means loadStore's reply has
        // reached the header.
        awaitUntil { shows("Spatula Test Kitchen") }
    }

    /** Waits for [done] while letting replies from the stand-in reach the main looper. */
    private fun awaitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        // Polls like the other tests, but a timeout message lists the semantics of the nodes
        // carrying text, which shows what the screen held when the wait gave up.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) {
                "Timed out; showing " + rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().map { it.config }
            }
            rule.waitForIdle()
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun click(matcher: SemanticsMatcher) {
        // Waits up to 10 s for a clickable match, so a click can follow a dialog that is still
        // opening or a server reply still on its way.
        awaitUntil { rule.onAllNodes(matcher and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // Robolectric keeps a dialog window at the size of its first content, and the status
        // sheet grows when it steps on: the click runs the control's own click action.
        rule.onAllNodes(matcher and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** [text] in an open dialog or sheet, not in the screen behind it. */
    private fun inDialog(text: String) = hasText(text) and hasAnyAncestor(isDialog())

    /**
     * Reads a top-level field from the server's store record. It returns null when the field is
     * missing or JSON null, and otherwise the primitive's text, so booleans come back as "true" or
     * "false".
     */
    private fun storeValue(key: String) = standIn.store()[key]?.takeUnless { it is JsonNull }?.jsonPrimitive?.content

    /**
     * Front Counter stops printing: the orders pane shows it once, as [shown] and not as [notShown],
     * and [shown]'s Fix opens the printer fix.
     */
    private fun downPrinterShowsWithItsFix(shown: SemanticsMatcher, notShown: SemanticsMatcher) {
        // Marking the printer down is what makes the warning appear. click then waits for the
        // matcher before tapping it.
        graph.statusTracker.markDown(PrinterDto(id = "prn_front", name = "Front Counter"))
        click(shown)
        // The other layout's form of the warning must not be on screen.
        assertFalse(rule.onAllNodes(notShown).fetchSemanticsNodes().isNotEmpty())
        // The printer fix is awaited by its title text.
        awaitUntil { shows("Fix Front Counter") }
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    fun phoneOrdersHeaderPausesResumesAndClosesTheStoreSendsATestOrderAndShowsADownPrinterInItsStrip() {
        show()
        // Pause for 30 minutes, pickup only, with a reason.
        click(hasText("OPEN"))
        click(inDialog("Pause"))
        click(inDialog("Pickup"))
        click(inDialog("30 min"))
        click(inDialog("Too busy"))
        // Read before the tap, so the expected pause end lies a little after before + 30 min. The
        // 29 to 31 minute window absorbs the time between this reading and the moment pauseUntil
        // is computed.
        val before = Instant.now()
        click(inDialog("Pause store"))
        awaitUntil { storeValue("isAcceptingOrders") == "false" }
        val until = Instant.parse(storeValue("pauseUntil"))
        assertTrue(Duration.between(before, until) in Duration.ofMinutes(29)..Duration.ofMinutes(31))
        assertTrue(storeValue("pauseReason").orEmpty().isNotBlank())
        // Only the chosen Pickup service is listed as paused.
        assertEquals(listOf("pickup"), standIn.store().getValue("pausedServices").jsonArray.map { it.jsonPrimitive.content })

        // Resume from the sheet's Open choice.
        click(hasText("PAUSED"))
        click(inDialog("Open"))
        awaitUntil { storeValue("isAcceptingOrders") == "true" }
        // Reopening clears pauseUntil, which storeValue reports as null.
        assertNull(storeValue("pauseUntil"))

        // Close until the next opening (offered first).
        awaitUntil { shows("OPEN") }
        click(hasText("OPEN"))
        click(inDialog("Close"))
        click(inDialog("Close store"))
        awaitUntil { storeValue("isAcceptingOrders") == "false" }
        // Closing until the next opening is expected to set a future pauseUntil rather than clear
        // it.
        assertTrue(Instant.parse(storeValue("pauseUntil")).isAfter(Instant.now()))
        awaitUntil { shows("CLOSED") }

        // Send a test order: it arrives as a new order on the Orders tab's badge.
        val newOrders = vm.uiState.value.newOrderCount
        click(hasText("CLOSED"))
        click(inDialog("Send a test order"))
        awaitUntil {
            rule.onAllNodes(hasText("Orders") and hasText("${newOrders + 1}")).fetchSemanticsNodes().isNotEmpty()
        }
        // The arrived order is flagged isTest and named "Test Order".
        assertTrue(vm.uiState.value.pendingOrders.any { it.isTest && it.customerName == "Test Order" })

        // The compact strip's printer chip is the Fix; the tablet's banner is not drawn.
        downPrinterShowsWithItsFix(hasContentDescription("Front Counter is not printing"), hasText("Front Counter is not printing"))
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    fun tabletOrdersHeaderShowsTheStoreWithItsPauseAndADownPrinterInItsBanner() {
        show()
        // The open state and a clickable Pause are both awaited before the printer is marked down.
        awaitUntil { shows("OPEN") && rule.onAllNodes(hasText("Pause") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // The banner's Fix button; the phone's strip is not drawn.
        downPrinterShowsWithItsFix(hasText("Fix"), hasContentDescription("Front Counter is not printing"))
        // Exactly one node carries the warning text, the banner's.
        assertEquals(1, rule.onAllNodes(hasText("Front Counter is not printing")).fetchSemanticsNodes().size)
    }

    @Test
    fun tabBarSwitchesTabsAndAnUnreadChatBubbleOpensItsOrdersChat() {
        show()
        click(hasText("Menu"))
        awaitUntil { shows("content of MENU") }
        click(hasText("Orders"))
        // Going back is confirmed by the menu body leaving the screen.
        awaitUntil { !shows("content of MENU") }

        val id = standIn.placeOrder(customerName = "Ada Lovelace")
        standIn.customerMessage(id, "Extra napkins?")
        // Each pass moves the main looper clock on by a second so delayed work comes due, for up
        // to 20 s, until the message text appears.
        awaitUntil(20_000) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            shows("Extra napkins?")
        }
        // Tapped directly, so the text must match exactly one node.
        rule.onNode(hasText("Extra napkins?")).performClick()
        // The bubble opens the order through onOpenGateOrder with the new order's id.
        awaitUntil { openedWithChat == listOf(id) }
        // After the chat is opened, the bubble goes away.
        awaitUntil { !shows("Extra napkins?") }
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun appInfoListsPrintersAndSendsHelpAndTheHealthCheckListsEveryCheck() {
        show()
        click(hasText("App info"))
        // App info counts as loaded once the printer name shows.
        awaitUntil { shows("Front Counter") }
        // The help message goes into the only text field inside the dialog.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Printer jams at lunch")
        click(inDialog("Send"))
        // Substring match on the reference prefix, so any reference number after it passes.
        awaitUntil { shows("Sent. Reference SUP-") }
        click(inDialog("Close"))

        click(hasContentDescription("Device health"))
        awaitUntil { shows("Power") }
        val state = vm.uiState.value
        // The store line's label follows the view model's state. Accepting gives "Open for
        // orders", otherwise paused gives "Paused", and otherwise it is "Closed".
        val storeState = when {
            state.isAcceptingOrders -> "Open for orders"
            state.isPaused -> "Paused"
            else -> "Closed"
        }
        // Each section title and the store label must appear inside the dialog. The label doubles
        // as the assertion message.
        listOf("Printers", "Internet", "Sound", "Store", storeState).forEach { assertTrue(it, rule.onAllNodes(inDialog(it)).fetchSemanticsNodes().isNotEmpty()) }
    }

    @Test
    fun busyOfferFollowsASlowAcceptAndTurnsOnBusyMode() {
        show()
        // Settings loaded: the seed offers delivery, the default state does not.
        awaitUntil { vm.uiState.value.deliveryEnabled }
        // Read only after the wait above, so it comes from the loaded settings and not from
        // defaults.
        val usual = vm.uiState.value.defaultPrepTimeFor("pickup")
        // No offer when the order got no more than the usual time.
        vm.offerBusyAfterAccept("pickup", usual)
        assertNull(vm.busyOffer.value)
        vm.offerBusyAfterAccept("pickup", usual + 15)
        // The offer is the number of minutes above usual. With usual at 20, an accept at 35 offers
        // 15.
        assertEquals(15, vm.busyOffer.value)
        click(hasText("Add 15 min"))
        // Taking the offer turns busy mode on with those 15 minutes and clears the offer.
        awaitUntil { vm.uiState.value.busyExtraMinutes == 15 }
        assertNull(vm.busyOffer.value)
        // Already busy: no second offer.
        vm.offerBusyAfterAccept("pickup", usual + 10)
        assertNull(vm.busyOffer.value)
    }
}
