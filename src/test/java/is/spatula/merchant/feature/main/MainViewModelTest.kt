/*
 * Tests how MainViewModel brings a new order to its takeover, through the live signal, the poll
 * loop and a push event, and how it picks scheduled orders for accepting. One ApiStandIn server
 * serves the whole class, and each instance builds a PrintingGraph on its base. The lazy vm saves
 * a device auth before the view model is made in a ViewModelStore. Each takeover test first
 * acknowledges every order from the first load, so only the order it places can take over. The
 * scheduled test builds a UiState by hand and passes it to the view model's selection method and
 * flows.
 */
package `is`.spatula.merchant.feature.main

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ApplicationProvider
import `is`.spatula.merchant.core.drivers.DriverTrackingHolder
import `is`.spatula.merchant.core.events.OrderDetailSeed
import `is`.spatula.merchant.core.events.OrderEvents
import `is`.spatula.merchant.core.flags.FeatureFlagsRepository
import `is`.spatula.merchant.core.health.DeviceHealth
import `is`.spatula.merchant.core.locale.StoreLocaleHolder
import `is`.spatula.merchant.core.network.ApiHostProvider
import `is`.spatula.merchant.core.network.NetworkMonitor
import `is`.spatula.merchant.core.network.PollScheduler
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.notifications.PushSubscriptionStore
import `is`.spatula.merchant.core.orders.OrderCache
import `is`.spatula.merchant.core.preferences.AutoPrintDedupStore
import `is`.spatula.merchant.core.preferences.PrepDocketPreferences
import `is`.spatula.merchant.core.preferences.ScheduledAdvanceGuard
import `is`.spatula.merchant.core.printing.MarketplaceTicketPrinter
import `is`.spatula.merchant.core.printing.PrintRetryQueue
import `is`.spatula.merchant.core.printing.PrintingGraph
import `is`.spatula.merchant.core.routing.DirectionsRepository
import `is`.spatula.merchant.core.ui.ActionFailures
import `is`.spatula.merchant.core.ui.ProblemCenter
import `is`.spatula.merchant.stubs.server.ApiStandIn
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** MainViewModel with its real collaborators (as its Hilt factory builds it) on the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {

    companion object {
        private val standIn = ApiStandIn()
        private lateinit var base: String

        @BeforeClass @JvmStatic
        fun startStandIn() {
            base = standIn.start()
            System.setProperty(ApiHostProvider.API_HOST_PROPERTY, base)
        }

        @AfterClass @JvmStatic
        fun stopStandIn() {
            System.clearProperty(ApiHostProvider.API_HOST_PROPERTY)
            standIn.shutdown()
        }
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A new graph is built for each test instance on the shared base, which the companion sets
     * before any instance is constructed.
     */
    private val graph = PrintingGraph(base)
    private val orderEvents = OrderEvents()
    private val pollScheduler = PollScheduler()
    /**
     * Owns the view model. It is cleared in tearDown so the view model's work stops.
     */
    private val store = ViewModelStore()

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
        }
        ViewModelProvider(store, factory)[MainViewModel::class.java]
    }

    @After
    fun tearDown() {
        // Closes a live link a test opened so it does not carry into the next test.
        graph.live.disconnect()
        store.clear()
    }

    /** Waits for [done] while letting replies from the stand-in reach the main looper. */
    private fun awaitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** After the first load, every waiting order is handled, so no takeover shows. */
    private fun clearTakeovers() {
        // Reading vm here builds it, and the first load then fills pendingOrders.
        awaitUntil { vm.uiState.value.pendingOrders.isNotEmpty() }
        vm.uiState.value.pendingOrders.forEach { vm.acknowledgeOrder(it.id) }
        // Runs the work the acknowledgements queued before the takeover is checked.
        ShadowLooper.idleMainLooper()
        assertNull(vm.takeoverOrder.value)
    }

    @Test
    fun aNewOrderTakesOverAfterTheLiveSignal() {
        clearTakeovers()
        // The live link is opened and awaited before the order is placed, so the order's signal
        // has a connection to arrive on.
        graph.live.connect()
        awaitUntil { graph.live.connected.value }
        val id = standIn.placeOrder()
        awaitUntil { vm.takeoverOrder.value?.id == id }
        // takeoverOrder gets the id first, and the full order follows as takeoverOrderFull.
        awaitUntil { vm.takeoverOrderFull.value?.id == id }
    }

    @Test
    fun aNewOrderTakesOverAtTheNextPoll() {
        clearTakeovers()
        val id = standIn.placeOrder(orderType = "delivery")
        ShadowLooper.idleMainLooper()
        // With no live link or push, nothing takes over right after the order is placed.
        assertNull(vm.takeoverOrder.value)
        // The clock runs on a second at a time until the poll loop's wait ends and it fetches.
        awaitUntil(timeoutMs = 20_000) {
            // Moves the main looper clock on by a second per pass. The 20 s cap bounds real
            // waiting, not looper time.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            vm.takeoverOrder.value?.id == id
        }
    }

    @Test
    fun aNewOrderTakesOverAfterItsPush() {
        clearTakeovers()
        val id = standIn.placeOrder(orderType = "dine_in")
        // Posts the push event through the orderEvents instance the view model was built with. No
        // live link or clock advance is needed.
        orderEvents.postNewOrderPush(id)
        awaitUntil { vm.takeoverOrder.value?.id == id }
    }

    @Test
    fun scheduledOrdersWaitForTheMerchantsAcceptInABatchOrOneByOne() = runBlocking {
        // Builds a scheduled order whose status defaults to pending and source to web.
        fun scheduled(id: String, createdAt: String, status: String = "pending", source: String = "web") =
            OrderDto(id = id, isScheduled = true, status = status, source = source, createdAt = createdAt)
        val state = MainViewModel.UiState(
            pendingOrders = listOf(
                scheduled("arrivedOpen", "2025-03-01T10:00:00Z"),
                scheduled("waitedLate", "2025-03-01T09:30:00Z"),
                scheduled("waitedEarly", "2025-03-01T09:00:00Z"),
                scheduled("accepted", "2025-03-01T09:00:00Z", status = "confirmed"),
                scheduled("uber", "2025-03-01T09:00:00Z", source = "ubereats"),
                scheduled("handled", "2025-03-01T09:00:00Z"),
                OrderDto(id = "asap", status = "pending", createdAt = "2025-03-01T09:00:00Z"),
            ),
            acknowledgedOrderIds = setOf("handled"),
            scheduledOpenArrivalIds = setOf("arrivedOpen"),
        )
        // Trace: accepted drops out for its confirmed status, uber for its ubereats source,
        // handled for being acknowledged and asap for not being scheduled. That leaves the other
        // three in list order.
        assertEquals(listOf("arrivedOpen", "waitedLate", "waitedEarly"), vm.scheduledAckCandidates(state).map { it.id })

        // Each helper takes the first value its flow emits for a single state.
        suspend fun batch(s: MainViewModel.UiState) = ScheduledBatchFlow(flowOf(s), vm).first().map { it.id }
        suspend fun single(s: MainViewModel.UiState) = OldestScheduledOrderFlow(flowOf(s), vm).first()?.id
        // Open: the orders that waited come as one batch, oldest first; an open-time arrival comes alone.
        assertEquals(listOf("waitedEarly", "waitedLate"), batch(state))
        assertEquals("arrivedOpen", single(state))
        // Paused: the batch waits, the open-time arrival still shows.
        assertEquals(emptyList<String>(), batch(state.copy(isAcceptingOrders = false)))
        assertEquals("arrivedOpen", single(state.copy(isAcceptingOrders = false)))
        // Outside opening hours: neither.
        assertEquals(emptyList<String>(), batch(state.copy(isCurrentlyOpen = false)))
        assertNull(single(state.copy(isCurrentlyOpen = false)))
    }
}
