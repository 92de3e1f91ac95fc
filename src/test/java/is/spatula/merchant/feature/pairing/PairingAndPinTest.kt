/*
 * Drives the pairing and PIN login screens with Compose UI actions against a local server started
 * by ApiStandIn. The server's address is written to the ApiHostProvider system property before
 * TestNetwork is constructed. Each test renders one screen with a view model built by hand from
 * TestNetwork's deviceAuth, hosts and api. It then taps digit keys and polls with awaitUntil until
 * the outcome shows in that shared state or on screen. The idle timer runs on Robolectric's
 * main-looper clock rather than real time. tearDown clears the property and stops the server after
 * each test.
 */
package `is`.spatula.merchant.feature.pairing

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import `is`.spatula.merchant.core.auth.StaffPinRepository
import `is`.spatula.merchant.core.network.ApiHostProvider
import `is`.spatula.merchant.core.network.TestNetwork
import `is`.spatula.merchant.feature.pin.InactivityTracker
import `is`.spatula.merchant.feature.pin.PinLoginScreen
import `is`.spatula.merchant.feature.pin.PinViewModel
import `is`.spatula.merchant.stubs.server.ApiStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The pairing and PIN screens with their view models, wired as Hilt wires them, on the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class PairingAndPinTest {

    @get:Rule
    val rule = createComposeRule()

    private val standIn = ApiStandIn()
    /**
     * Field initializers run in declaration order, so the host property is set before TestNetwork
     * is created two lines down; base is the address start returns, later compared with the stored
     * API base URL.
     */
    private val base = standIn.start().also { System.setProperty(ApiHostProvider.API_HOST_PROPERTY, it) }
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val net = TestNetwork(app)
    private val deviceAuth = net.deviceAuth
    private val hosts = net.hosts
    private val api = net.api

    @After
    fun tearDown() {
        System.clearProperty(ApiHostProvider.API_HOST_PROPERTY)
        standIn.shutdown()
    }

    /** Waits for [done] while letting replies from the stand-in reach the main looper. */
    private fun awaitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        // The deadline is wall-clock time; each pass flushes Compose, runs due main-looper tasks
        // so replies posted there are handled, then sleeps 20 ms, and once the deadline passes
        // check throws with "Timed out" and fails the test.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            rule.waitForIdle()
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /**
     * fetchSemanticsNodes returns an empty list rather than failing when nothing matches, so this
     * can be polled repeatedly without throwing.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun type(digits: String) = digits.forEach {
        // Each digit taps the first clickable node whose text is exactly that digit; onFirst fails
        // the test if the keypad has no such key.
        rule.onAllNodes(hasText(it.toString()) and hasClickAction()).onFirst().performClick()
    }

    private fun showPairing(onDone: () -> Unit = {}) = rule.setContent {
        // A new PairingViewModel per call, built on the same deviceAuth and hosts the assertions
        // read afterwards.
        DevicePairingScreen(onPairingComplete = onDone, model = PairingViewModel(app, api, deviceAuth, hosts))
    }

    @Test
    fun theSeededCodePairsAndCommitsTheHost() {
        var paired = false
        showPairing { paired = true }
        type("123456")
        awaitUntil { paired }
        assertTrue(deviceAuth.isPaired)
        // Successful pairing must commit the server's own address as the stored API base URL.
        assertEquals(base, deviceAuth.apiBaseUrl)
        assertEquals("Spatula Test Kitchen", deviceAuth.storeName)
    }

    @Test
    fun aWrongCodeShowsTheInvalidCodeErrorAndAStoppedServerTheNoConnectionOne() {
        showPairing()
        type("000000")
        awaitUntil { shows("That code is not valid") }
        assertFalse(deviceAuth.isPaired)

        // With the server stopped, the same valid code must fail as a connection error, a message
        // distinct from the rejected-code one; this wait gets a 20 000 ms window instead of the
        // default 10 000.
        standIn.shutdown()
        type("123456")
        awaitUntil(20_000) { shows("No connection") }
        assertFalse(deviceAuth.isPaired)
    }

    private fun showPin(staffPin: StaffPinRepository, tracker: InactivityTracker, onDone: () -> Unit = {}): PinViewModel {
        // Stores a token issued by the server plus store id, name and locale, then commits the
        // host, so the PIN screen starts on an already paired device.
        deviceAuth.saveDeviceAuth(standIn.issueToken(), "store_surry_hills", "Spatula Test Kitchen", "s", "t", "en-AU")
        hosts.commitPairedHost(base)
        val vm = PinViewModel(app, api, deviceAuth, staffPin, tracker)
        rule.setContent { PinLoginScreen(onLoginSuccess = onDone, viewModel = vm) }
        return vm
    }

    @Test
    fun theSeededPinLogsInAndStartsTheIdleTimer() {
        val staffPin = StaffPinRepository()
        val tracker = InactivityTracker()
        var loggedIn = false
        showPin(staffPin, tracker) { loggedIn = true }
        type("1234")
        awaitUntil { loggedIn }
        assertEquals("stf_manager", staffPin.session.value?.staffId)

        // Advances the looper clock to one second short of the timeout, so no timeout yet; the
        // interaction restarts the count, so another IDLE_TIMEOUT_MS - 1000 is still short, and
        // 2000 ms more puts it 1000 ms past the timeout measured from the interaction.
        ShadowLooper.idleMainLooper(InactivityTracker.IDLE_TIMEOUT_MS - 1_000, TimeUnit.MILLISECONDS)
        assertFalse(tracker.isTimedOut.value)
        tracker.onUserInteraction()
        ShadowLooper.idleMainLooper(InactivityTracker.IDLE_TIMEOUT_MS - 1_000, TimeUnit.MILLISECONDS)
        assertFalse(tracker.isTimedOut.value)
        ShadowLooper.idleMainLooper(2_000, TimeUnit.MILLISECONDS)
        assertTrue(tracker.isTimedOut.value)
        tracker.acknowledgeTimeout()
        assertFalse(tracker.isTimedOut.value)
    }

    @Test
    fun theThirdWrongPinLocksForThirtySecondsAndCountsDown() {
        val staffPin = StaffPinRepository()
        val vm = showPin(staffPin, InactivityTracker())
        val seen = mutableListOf<PinViewModel.UiState>()
        // An unconfined collector appends each state it receives, in order, so brief states such
        // as Loading and every countdown value are kept for the assertions.
        CoroutineScope(Dispatchers.Unconfined).launch { vm.uiState.collect { seen += it } }
        repeat(3) { round ->
            "9999".forEach { vm.appendDigit(it.toString()) }
            // Each round waits until Loading has been seen round + 1 times and the entered PIN is
            // cleared, so the next four digits go in only after the previous attempt ends: round 0
            // needs one Loading, round 2 needs three.
            awaitUntil { seen.count { it is PinViewModel.UiState.Loading } == round + 1 && vm.pin.value.isEmpty() }
        }
        awaitUntil { seen.any { it is PinViewModel.UiState.LockedOut } }
        assertEquals(PinViewModel.UiState.LockedOut(30), seen.last())
        awaitUntil { shows("Try again in 30s") }
        // Thirty-one one-second steps run the countdown past zero; the recorded LockedOut values
        // must be exactly 30 down to 1, with no gaps or repeats, before Idle returns.
        repeat(31) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) }
        awaitUntil { seen.last() is PinViewModel.UiState.Idle }
        assertEquals((30 downTo 1).toList(), seen.filterIsInstance<PinViewModel.UiState.LockedOut>().map { it.remainingSeconds })
        // None of the failed attempts may leave a staff session behind.
        assertEquals(null, staffPin.session.value)
    }
}
