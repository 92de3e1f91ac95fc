/*
 * Runs SpatulaMerchantMessagingService inside the real application under Robolectric. An
 * ApiStandIn server and a PrinterListener start once for the class, with the host property pointed
 * at the server. Before each test the device is paired with a token the server issued. Tests push
 * data messages straight into onMessageReceived, then check the order events collected by
 * eventsDuring and the notifications in the shadow NotificationManager with their tap intents. For
 * printing and token refresh, they instead poll with awaitUntil until the listener or the server
 * records the result.
 */
package `is`.spatula.merchant.core.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import `is`.spatula.merchant.SpatulaMerchantApp
import `is`.spatula.merchant.core.di.deviceAuth
import `is`.spatula.merchant.core.di.orderEvents
import `is`.spatula.merchant.core.events.OrderEvents
import `is`.spatula.merchant.core.network.ApiHostProvider
import `is`.spatula.merchant.core.printing.isPrintJob
import `is`.spatula.merchant.stubs.server.ApiStandIn
import `is`.spatula.merchant.stubs.server.PrinterListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The push service under the real app (its Hilt graph), the device paired to the API stand-in and
 * the app in the background (no activity started).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = SpatulaMerchantApp::class)
class SpatulaMerchantMessagingServiceTest {

    private val app = ApplicationProvider.getApplicationContext<SpatulaMerchantApp>()
    private val token = standIn.issueToken()
    private val service = Robolectric.setupService(SpatulaMerchantMessagingService::class.java)
    private val shade = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun pair() {
        app.deviceAuth.saveDeviceAuth(token, "store_1", "Store", "store", "spatula", "en-AU")
        // Points the saved device host at the server as well as the system property.
        app.deviceAuth.apiBaseUrl = base
    }

    /**
     * Builds a data-only message; the string only fills the builder's required destination
     * argument.
     */
    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("merchant@fcm").setData(mapOf(*data)).build())

    /**
     * Reads back the Intent stored in the notification's PendingIntent through its shadow.
     */
    private fun tapIntent(n: Notification): Intent = shadowOf(n.contentIntent).savedIntent

    /** Collects the app's order events while [block] runs. */
    private fun eventsDuring(block: () -> Unit): List<OrderEvents.Event> {
        val seen = mutableListOf<OrderEvents.Event>()
        // Unconfined runs the collector straight away on this thread, so events that block emits
        // synchronously are recorded before cancel.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        app.orderEvents.events.onEach { seen += it }.launchIn(scope)
        block()
        scope.cancel()
        return seen
    }

    /** Waits for [done] while the main looper runs (the receipt renderer works on it). */
    private fun awaitUntil(done: () -> Boolean) {
        // The limit is 20 seconds; each pass idles the main looper so posted work runs, then
        // sleeps 20 ms for other threads.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    @Test
    fun chatMessageInBackgroundPostsANotificationThatOpensThatOrdersChat() {
        val orderId = standIn.placeOrder()
        val events = eventsDuring { push("type" to "chat_message", "orderId" to orderId, "body" to "Extra napkins?") }

        // Exactly one ChatMessagePush is expected, for this order.
        assertEquals(listOf(OrderEvents.Event.ChatMessagePush(orderId)), events)
        val n = shade.allNotifications.single()
        assertEquals("chat_messages", n.channelId)
        assertEquals("Extra napkins?", n.extras.getString(Notification.EXTRA_TEXT))
        // The tap intent carries openChatOrderId and targets MainActivity, so tapping opens that
        // order's chat.
        assertEquals(orderId, tapIntent(n).getStringExtra("openChatOrderId"))
        assertEquals("is.spatula.merchant.MainActivity", tapIntent(n).component?.className)
    }

    /** Two orders in a row: each alert opens its own order (they once shared one tap intent). */
    @Test
    fun newOrdersInBackgroundPostOneAlertPerOrderCarryingItsId() {
        val first = standIn.placeOrder()
        val second = standIn.placeOrder()
        val events = eventsDuring {
            push("type" to "new_order", "orderId" to first)
            // This push has no type at all, yet it is expected to be handled as a new order.
            push("orderId" to second)
        }

        assertEquals(listOf(first, second).map(OrderEvents.Event::NewOrderPush), events)
        val alerts = shade.allNotifications
        assertEquals(listOf("order_alerts", "order_alerts"), alerts.map { it.channelId })
        // The test compares the IDs as a set, because it does not check the order of the shade's
        // notifications.
        assertEquals(setOf(first, second), alerts.map { tapIntent(it).getStringExtra("orderId") }.toSet())
    }

    @Test
    fun printTestPrintsOnTheNamedPrinter() {
        // The port is the class-wide listener's, and the test passes once any received bytes begin
        // as a print job.
        push("type" to "print_test", "printerIp" to "127.0.0.1", "printerPort" to printerPort.toString())

        awaitUntil { printer.jobs.any { it.isPrintJob } }
    }

    @Test
    fun anUnpairedDeviceDropsEveryPush() {
        // Clearing the credentials that pair() saved should make the service drop both pushes: no
        // events and no notifications.
        app.deviceAuth.clearDeviceAuth()
        val events = eventsDuring {
            push("type" to "chat_message", "orderId" to "ord_1")
            push("type" to "new_order", "orderId" to "ord_2")
        }

        assertTrue(events.isEmpty())
        assertTrue(shade.allNotifications.isEmpty())
    }

    @Test
    fun aNewTokenIsSubscribedOnTheServer() {
        service.onNewToken("fcm-token-1")

        // The test polls until the server holds a subscription for the device token; fcmToken is a
        // JSON string, hence the quotes in the expected text.
        awaitUntil { standIn.pushSubscription(token) != null }
        assertEquals("\"fcm-token-1\"", standIn.pushSubscription(token)?.get("fcmToken").toString())
    }

    companion object {
        /**
         * Shared by every test: the server and the printer listener start once in start() and stop
         * once in stop().
         */
        private val standIn = ApiStandIn()
        private val printer = PrinterListener()
        private lateinit var base: String
        private var printerPort = 0

        @BeforeClass
        @JvmStatic
        fun start() {
            base = standIn.start()
            System.setProperty(ApiHostProvider.API_HOST_PROPERTY, base)
            printerPort = printer.start()
        }

        @AfterClass
        @JvmStatic
        fun stop() {
            // Cleared so later test classes do not inherit this host.
            System.clearProperty(ApiHostProvider.API_HOST_PROPERTY)
            standIn.shutdown()
            printer.shutdown()
        }
    }
}
