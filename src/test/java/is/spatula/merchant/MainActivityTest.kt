/*
 * Drives the whole app under Robolectric: each test launches MainActivity on SpatulaMerchantApp
 * and talks to an ApiStandIn server on a port picked once per class. The host system property is
 * set before any test runs and cleared after the last, and each test starts its own ApiStandIn on
 * that same port. Helpers poll the Compose tree until expected text shows, click nodes by their
 * text through semantics actions, and enter PINs digit by digit. Signing in skips pairing by
 * saving device credentials directly, then entering the staff PIN. Every launched scenario is
 * recorded so tearDown can close it before the server stops.
 */
package `is`.spatula.merchant

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import `is`.spatula.merchant.core.di.deviceAuth
import `is`.spatula.merchant.core.network.ApiHostProvider
import `is`.spatula.merchant.core.notifications.SpatulaMerchantMessagingService
import `is`.spatula.merchant.feature.pin.InactivityTracker
import `is`.spatula.merchant.stubs.server.ApiStandIn
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

/** The program from its start: the real app and MainActivity on the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SpatulaMerchantApp::class, qualifiers = "w800dp-h1280dp")
class MainActivityTest {

    /**
     * An empty rule hosts no content of its own; it finds the Compose hierarchy of whichever
     * activity ActivityScenario launches.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<SpatulaMerchantApp>()
    // A fresh stand-in for each test, on the port the app's host setting named when it started.
    private val standIn = ApiStandIn().also { it.start(port) }

    /**
     * Polls until done() holds or timeoutMs runs out (20 seconds by default). Between checks it
     * waits for Compose to idle, drains the main looper and sleeps 20 ms, giving server replies on
     * other threads time to land. On timeout the failure message lists the screen's text.
     */
    private fun awaitUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out on: " + screenText() }
            rule.waitForIdle()
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /**
     * Reads the unmerged tree, so each text node is listed on its own, joined with " | ".
     */
    private fun screenText() = rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.joinToString(" | ")

    /**
     * Matches on a substring over the merged tree, so a node whose text merely contains the given
     * text counts.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Takes the first clickable node whose text matches exactly. Scrolling throws when the node is
     * not inside a scrollable container, so a failed scroll is ignored.
     */
    private fun click(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().run {
        runCatching { performScrollTo() }
        // The semantics action, not a touch: Robolectric sizes a dialog window once, so touches on
        // controls it grew to show can miss.
        performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Digits go to the PIN pad of an open dialog (the manager PIN) when there is one. */
    private fun type(digits: String) = digits.forEach { digit ->
        val inDialog = rule.onAllNodes(hasText(digit.toString()) and hasClickAction() and hasAnyAncestor(isDialog()))
        // A screen behind an open dialog can show the same digits, so the dialog's pad wins when
        // one is there; "1234" thus makes four clicks on a single pad.
        if (inDialog.fetchSemanticsNodes().isEmpty()) click(digit.toString()) else inDialog.onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Each scenario launched during a test, closed in tearDown.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { scenarios += it }

    @After
    fun tearDown() {
        // All activities close before the server stops, and the server must stop so the next
        // test's instance can bind the same port.
        scenarios.forEach { it.close() }
        standIn.shutdown()
    }

    /** Paired as pairing leaves the device; [intent] starts the activity, then the staff PIN is entered. */
    private fun launchSignedIn(intent: Intent = Intent(app, MainActivity::class.java)): String {
        // A token issued by this server, so its requests accept it.
        val token = standIn.issueToken()
        app.deviceAuth.saveDeviceAuth(token, "store_surry_hills", "Spatula Test Kitchen", "s", "t", "en-AU")
        // Points the saved credentials at the same base URL the host property names.
        app.deviceAuth.apiBaseUrl = base
        launch(intent)
        awaitUntil { shows("Enter your staff PIN") }
        // 1234 is the staff PIN these tests use everywhere once signed in.
        type("1234")
        awaitUntil { shows("Bookings") }
        return token
    }

    /** Puts the new-order takeovers of the seeded pending orders away. */
    private fun putTakeoversAway() = repeat(2) {
        // Waits for each takeover in turn, since the second may appear only after the first is put
        // away.
        awaitUntil { rule.onAllNodes(hasContentDescription("Later")).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasContentDescription("Later")).onFirst().performClick()
        rule.waitForIdle()
    }

    @Test
    fun firstLaunchPairsThenAsksForTheStaffPinThenShowsTheOrders() {
        // No credentials are saved, so the app opens on pairing: first the pairing code, then a
        // staff PIN.
        launch()
        awaitUntil { shows("Pair this device") }
        type("123456")
        awaitUntil { shows("Enter your staff PIN") }
        // Pairing alone marks the device paired, before any staff PIN is entered.
        assertTrue(app.deviceAuth.isPaired)
        type("5678")
        awaitUntil { shows("Bookings") && shows("Mia Chen") }
        // With no restart, the store is loaded: its name in the header, its delivery service on.
        awaitUntil { shows("Spatula Test Kitchen") }
        putTakeoversAway()
        // After the Delivery filter is chosen, one seeded customer drops out of the list and
        // another stays.
        rule.onNode(hasContentDescription("Filter orders")).performSemanticsAction(SemanticsActions.OnClick)
        click("Delivery")
        awaitUntil { !shows("Olivia Brown") }
        assertTrue(shows("Noah Williams"))
    }

    @Test
    fun eachTabOpensAndLoads() {
        // Each tab is checked by waiting for data only that tab shows.
        launchSignedIn()
        putTakeoversAway()
        click("Bookings")
        awaitUntil { shows("Zoe Adams") }
        click("Menu")
        awaitUntil { shows("Flat White") }
        click("Map")
        awaitUntil { shows("Jordan Lee") }
        click("Settings")
        awaitUntil { shows("Sign out") }
    }

    @Test
    fun anOrderOpensInTheDrawerInPortrait() {
        launchSignedIn()
        // The marketplace order's takeover comes first, then the new pickup order's.
        awaitUntil { shows("Accept · 25 min") }
        // Accepting leaves a View action that opens the accepted order's items.
        click("Accept · 25 min")
        awaitUntil { shows("View") }
        click("View")
        awaitUntil { shows("2× Flat White (Large)") }
    }

    /**
     * This qualifier replaces the class-wide portrait size for this test only.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    fun anOrderOpensOnItsPageInLandscape() {
        // The drawer takes no order in landscape, so the detail showing is the order's page.
        launchSignedIn()
        // The marketplace order's takeover comes first, then the new pickup order's.
        awaitUntil { shows("Accept · 25 min") }
        click("Accept · 25 min")
        awaitUntil { shows("View") }
        click("View")
        awaitUntil { shows("2× Flat White (Large)") }
    }

    @Test
    fun signOutLocksToThePinAndUnpairReturnsToPairing() {
        launchSignedIn()
        putTakeoversAway()
        click("Settings")
        awaitUntil { shows("Sign out") }
        // Signing out keeps the pairing: the app returns to the staff PIN, not to pairing.
        click("Sign out")
        awaitUntil { shows("Enter your staff PIN") }

        type("1234")
        awaitUntil { shows("Bookings") }
        click("Settings")
        awaitUntil { shows("Unpair device") }
        click("Unpair device")
        // Unpairing asks for a PIN in a dialog, so type sends these digits to that dialog's pad.
        type("1234")
        awaitUntil { shows("Pair this device") }
        assertFalse(app.deviceAuth.isPaired)
    }

    @Test
    fun aDeviceRevokedOnTheServerReturnsToPairing() {
        val token = launchSignedIn()
        // The store's dashboard unpairs the tablet: its token stops working.
        val revoke = Request.Builder().url(base + "pos/unpair").header("Authorization", "Bearer $token")
            .post("""{"pin":"1234"}""".toRequestBody("application/json".toMediaType())).build()
        // Revoking goes straight to the server with the device's token; the app learns of it only
        // through its next request, which the Settings tap makes.
        OkHttpClient().newCall(revoke).execute().close()
        click("Settings")
        awaitUntil { shows("Pair this device") }
        assertFalse(app.deviceAuth.isPaired)
    }

    @Test
    fun idlePastTheTimeoutLocksToThePin() {
        launchSignedIn()
        // Advances the main looper's clock one second past the idle timeout with no input in
        // between.
        ShadowLooper.idleMainLooper(InactivityTracker.IDLE_TIMEOUT_MS + 1_000, TimeUnit.MILLISECONDS)
        awaitUntil { shows("Enter your staff PIN") }
    }

    @Test
    fun aTappedChatNotificationOpensThatOrdersChat() {
        // Credentials are saved before the message arrives, and nothing is launched yet.
        app.deviceAuth.saveDeviceAuth(standIn.issueToken(), "store_surry_hills", "Spatula Test Kitchen", "s", "t", "en-AU")
        app.deviceAuth.apiBaseUrl = base
        Robolectric.setupService(SpatulaMerchantMessagingService::class.java).onMessageReceived(
            RemoteMessage.Builder("merchant@fcm").setData(
                mapOf("type" to "chat_message", "orderId" to "ord_1002", "title" to "Noah Williams", "body" to "Hi"),
            ).build(),
        )
        // single() fails unless the message produced exactly one notification; its content intent
        // is what then starts the activity.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        launchSignedIn(shadowOf(notification.contentIntent).savedIntent)
        // Both the chat's message and a text field must show, proving the chat itself opened
        // rather than the order.
        awaitUntil { shows("Hi! Could you add extra napkins?") && rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aSavedCrashShowsTheCrashScreenOnce() {
        // commit() writes synchronously, so the first launch reads a crash stamped with the
        // current time.
        app.getSharedPreferences("crash_log", 0).edit()
            .putString("last_crash", "java.lang.IllegalStateException: boom")
            .putLong("last_crash_time", System.currentTimeMillis()).commit()
        launch()
        awaitUntil { shows("The app stopped unexpectedly") && shows("IllegalStateException: boom") }
        // A second launch skips the crash screen and goes to pairing, so the saved crash shows
        // only once.
        launch()
        awaitUntil { shows("Pair this device") }
    }

    companion object {
        /**
         * Binding port 0 and closing the socket yields a free port once per class, which every
         * test's server reuses.
         */
        private val port = ServerSocket(0).use { it.localPort }
        private val base = "http://127.0.0.1:$port/api/v1/"

        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheStandIn() {
            // Set before any activity starts, so the app takes this base URL as its API host.
            System.setProperty(ApiHostProvider.API_HOST_PROPERTY, base)
        }

        @AfterClass
        @JvmStatic
        fun clearTheHostSetting() {
            // Cleared so later test classes do not inherit this host.
            System.clearProperty(ApiHostProvider.API_HOST_PROPERTY)
        }
    }
}
