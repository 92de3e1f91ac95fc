/*
 * Drives the bookings tab end to end against a local ApiStandIn server. Each test instance starts
 * its own server, points the API host property at it, and saves a device auth and paired host, so
 * BookingsViewModel's requests reach that server. show() builds the view model and waits for both
 * of its loads. UI actions then go through the compose rule, and each result is checked by
 * fetching the booking from the server with server(), not by reading screen state. tearDown clears
 * the property and stops the server.
 */
package `is`.spatula.merchant.feature.bookings

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import `is`.spatula.merchant.core.network.ApiHostProvider
import `is`.spatula.merchant.core.network.TestNetwork
import `is`.spatula.merchant.core.network.models.BookingDto
import `is`.spatula.merchant.stubs.server.ApiStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The bookings tab (screen + BookingsViewModel wired as Hilt wires it) on the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class BookingsScreenTest {

    @get:Rule
    val rule = createComposeRule()

    private val standIn = ApiStandIn()
    /**
     * The property is set in the initializer, so it already exists when TestNetwork and the view
     * model are built further down.
     */
    private val base = standIn.start().also { System.setProperty(ApiHostProvider.API_HOST_PROPERTY, it) }
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val net = TestNetwork(app).apply {
        deviceAuth.saveDeviceAuth(standIn.issueToken(), "store_surry_hills", "Spatula Test Kitchen", "s", "t", "en-AU")
        hosts.commitPairedHost(base)
    }

    @After
    fun tearDown() {
        System.clearProperty(ApiHostProvider.API_HOST_PROPERTY)
        standIn.shutdown()
    }

    /**
     * Polls done until it holds. On each pass it lets compose settle, runs queued main-looper work
     * and sleeps 20 ms so replies arriving on other threads can land. After timeoutMs (10 s by
     * default) check throws IllegalStateException with "Timed out".
     */
    private fun awaitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            rule.waitForIdle()
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /**
     * Substring match, so a label such as "6 guests · T4" is found by any part of it. It is true
     * when at least one node matches.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Matches exact text on a clickable node and taps the first match, so a plain label with the
     * same text never takes the click.
     */
    private fun click(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()

    /** What the server now holds for one of today's bookings. */
    private fun server(name: String): BookingDto =
        runBlocking { net.api.getBookings().data!!.bookings.single { it.customerName == name } }

    /** Shows the screen and waits until the schedule and the floor have loaded. */
    private fun show() {
        val vm = BookingsViewModel(app, net.api)
        rule.setContent { BookingsScreen(vm) }
        // Both flags must clear: isLoading for the schedule and floorLoading for the floor.
        // Tapping before then could hit an empty list.
        awaitUntil { !vm.uiState.value.isLoading && !vm.uiState.value.floorLoading }
    }

    @Test
    @Config(qualifiers = "w1280dp-h900dp")
    fun wideLayoutSeatsCompletesAssignsAndCancels() {
        show()
        // At this width the schedule and the floor show together, so the booking names and table
        // labels are on screen without switching tabs.
        awaitUntil { shows("Zoe Adams") && shows("P2") }
        listOf("Jack Nguyen", "Ruby Patel", "Leo King", "T1", "T4").forEach { assertEquals(it, true, shows(it)) }

        click("Jack Nguyen")
        click("Seat")
        // Seat writes to the server, and the loop fetches the booking again until its status reads
        // seated.
        awaitUntil { server("Jack Nguyen").status == "seated" }
        // Complete is offered only after seating, so it is awaited before the tap.
        awaitUntil { shows("Complete") }
        click("Complete")
        awaitUntil { server("Jack Nguyen").status == "completed" }

        click("Ruby Patel")
        click("Assign table")
        // T4 is clickable in more than one place once the picker opens, so the last match is
        // tapped.
        rule.onAllNodes(hasText("T4") and hasClickAction()).onLast().performClick()
        // The label T4 is expected to map to the server id tbl_4.
        awaitUntil { server("Ruby Patel").tableId == "tbl_4" }
        awaitUntil { shows("6 guests · T4") }

        click("Cancel booking")
        rule.onNode(hasSetTextAction()).performTextInput("Double booked")
        // The confirming button shares the "Cancel booking" label with the button that opened the
        // form, so the last match is tapped instead of the opener.
        rule.onAllNodes(hasText("Cancel booking") and hasClickAction()).onLast().performClick()
        awaitUntil { server("Ruby Patel").status == "cancelled" }
        assertEquals("Double booked", server("Ruby Patel").cancellationReason)
    }

    @Test
    @Config(qualifiers = "w700dp-h600dp")
    fun narrowFloorViewSeatsAWalkInAtATable() {
        show()
        // In the narrow layout the floor is reached through its own tab.
        click("Floor")
        awaitUntil { shows("T3") }
        click("Walk-in")
        // Field 0 takes the name and field 2 the party size. Replacement clears whatever the size
        // field already holds before writing 3.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Mia Chen")
        fields[2].performTextReplacement("3")
        rule.onAllNodes(hasText("T3") and hasClickAction()).onLast().performClick()
        click("Seat walk-in")
        // single throws until the walk-in exists on the server. runCatching turns that into null,
        // so the loop keeps polling.
        awaitUntil { runCatching { server("Mia Chen") }.getOrNull()?.tableId == "tbl_3" }
        assertEquals(3, server("Mia Chen").partySize)
        // T3 joins T1 (seated in the seed) as occupied.
        awaitUntil { rule.onAllNodes(hasText("Occupied")).fetchSemanticsNodes().size == 2 }
        // Switching back confirms that the walk-in also appears in the schedule list.
        click("Schedule")
        awaitUntil { shows("Mia Chen") }
    }
}
