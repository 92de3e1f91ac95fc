/*
 * Renders SettingsScreen at a wide window size against the local ApiStandIn through SettingsGraph,
 * plus a PrinterListener socket, and drives each settings section with Compose actions. Each
 * result is checked where it lands: store settings in the server's settings map, printers and
 * reports through the api client, and local preferences through new preference objects. Print
 * output is checked as jobs received by the listener, and the daily print as an alarm on the
 * AlarmManager shadow of the screen's context. Every change is awaited by polling, and tearDown
 * stops the listener before the graph.
 */
package `is`.spatula.merchant.feature.settings

import android.app.AlarmManager
import android.content.Context
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import `is`.spatula.merchant.core.locale.StoreLocale
import `is`.spatula.merchant.core.network.models.CreatePrinterRequest
import `is`.spatula.merchant.core.network.models.UpdatePrinterRequest
import `is`.spatula.merchant.core.preferences.KitchenModePreferences
import `is`.spatula.merchant.core.preferences.SchedulePromotePreferences
import `is`.spatula.merchant.core.printing.isPrintJob
import `is`.spatula.merchant.stubs.server.PrinterListener
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings screen with its view model on the API stand-in and the printer listener. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1000dp")
class SettingsScreenTest {

    @get:Rule
    val rule = createComposeRule()

    private val graph = SettingsGraph()
    private val api = graph.api
    private val listener = PrinterListener()
    /**
     * The port the listener bound; it is typed in as the network printer's port and given to the
     * created printer, so test and report prints reach it.
     */
    private val printerPort = listener.start()

    @After
    fun tearDown() {
        listener.shutdown()
        graph.shutdown()
    }

    /**
     * SettingsGraph's wait with Compose's waitForIdle as the idle hook.
     */
    private fun await(done: () -> Boolean) = awaitMain(idle = rule::waitForIdle, done = done)

    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** The screen's own context: system services such as the alarm manager are its own. */
    private lateinit var screenContext: Context

    /**
     * Captures LocalContext during composition into screenContext, then waits for the first load
     * to finish so the sections have data to show.
     */
    private fun show(onUnpair: () -> Unit = {}): SettingsViewModel {
        val vm = graph.viewModel()
        rule.setContent {
            screenContext = LocalContext.current
            SettingsScreen(onSignOut = {}, onUnpair = onUnpair, viewModel = vm)
        }
        await { !vm.uiState.value.isLoading }
        return vm
    }

    /**
     * Section headers are matched by exact text and scrolled into view before the click.
     */
    private fun open(section: String) = rule.onNode(hasText(section) and hasClickAction()).performScrollTo().performClick()

    private fun click(text: String, index: Int = 0) {
        // index picks among several clickable nodes with the same text, counted in semantics tree
        // order.
        val node = rule.onAllNodes(hasText(text) and hasClickAction())[index]
        // Dialog buttons have no scrolling parent.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun toggle(label: String, index: Int = 0) =
        rule.onAllNodes(hasText(label) and isToggleable())[index].performScrollTo().performClick()

    private fun field(label: String, value: String) =
        rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)

    /**
     * Reads one key of the server's stored settings as plain text, or null when the key is absent.
     */
    private fun setting(key: String) = graph.standIn.settings()[key]?.jsonPrimitive?.content

    @Test
    fun servicesSoundMarketplaceAndLocalPreferencesSave() {
        show()
        open("Services")
        // The first More control in Services must move pickupDefaultPrepTime to 20.
        rule.onAllNodes(hasContentDescription("More")).onFirst().performClick()
        await { setting("pickupDefaultPrepTime") == "20" }
        field("Minimum order", "12.50")
        click("Save")
        // The amount typed as 12.50 is stored in cents, as 1250.
        await { setting("pickupMinimumOrder") == "1250" }
        toggle("Auto-accept orders")
        await { setting("autoAcceptPickup") == "true" }

        open("Notification sound")
        click("Ringtone")
        await { setting("notifSound") == "ringtone" }
        // The volume slider is set through its SetProgress action to 40, which must be saved as
        // notifVolume 40.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        await { setting("notifVolume") == "40" }

        open("Marketplace")
        toggle("Online on the marketplace")
        // Marketplace changes are read back through the api client: the toggle must leave the
        // store offline and More must set the prep time to 20 minutes.
        await { runBlocking { api.getMarketplaceStoreStatus() }.data?.online == false }
        rule.onAllNodes(hasContentDescription("More")).onFirst().performClick()
        await { runBlocking { api.getMarketplacePrepTime() }.data?.minutes == 20 }

        open("Kitchen mode")
        toggle("Kitchen mode")
        // Kitchen mode and promote minutes are stored locally, so new preference objects must read
        // back the saved values.
        await { KitchenModePreferences(graph.app).enabled.value }
        open("Scheduled orders")
        rule.onAllNodes(hasContentDescription("More")).onFirst().performClick()
        await { SchedulePromotePreferences(graph.app).promoteMinutes.value == 35 }
    }

    /**
     * The server's printer with exactly this name, or null if there is none.
     */
    private fun serverPrinter(name: String) = runBlocking { api.getPrinters() }.data.orEmpty().firstOrNull { it.name == name }

    @Test
    fun aNetworkPrinterIsAddedTestedEditedAndRemoved() {
        show()
        open("Printers")
        click("Add printer")
        click("Printer not listed?")
        click("Enter an address")
        field("Address", "127.0.0.1")
        field("Port", printerPort.toString())
        click("Next")
        field("Name", "Bar printer")
        click("Add")
        await { serverPrinter("Bar printer")?.port == printerPort }
        await { shows("127.0.0.1:$printerPort") }

        // Text mode prints the on-device text sample (the image sample needs a WebView).
        toggle("Text mode", index = 1)
        // Index 1 picks the second of each matching control; the expected message names Bar
        // printer.
        click("Test", index = 1)
        // Exactly one job that isPrintJob accepts must reach the listener.
        await { listener.jobs.count { it.isPrintJob } == 1 }
        await { shows("Test sent to Bar printer") }

        click("Edit", index = 1)
        // An emptied port can't be saved.
        field("Port", "")
        rule.onNode(hasText("Save") and hasClickAction()).assertIsNotEnabled()
        // Restoring the port makes the form savable again; the rename to Bar is then checked on
        // the server.
        field("Port", printerPort.toString())
        field("Name", "Bar")
        click("Save")
        await { serverPrinter("Bar") != null }

        click("Remove", index = 1)
        await { runBlocking { api.getPrinters() }.data.orEmpty().none { it.name == "Bar" } }
    }

    @Test
    fun theEndOfDayReportShowsADayPrintsAndArmsTheDailyPrint() {
        runBlocking {
            // An auto-print printer aimed at the listener is created before the screen loads, so
            // Print report has exactly one target.
            val id = api.createPrinter(CreatePrinterRequest("Office", ip_address = "127.0.0.1", port = printerPort)).data!!.id
            api.updatePrinter(id, UpdatePrinterRequest(autoPrint = true))
        }
        val vm = show()
        open("End-of-day report")
        // Today's report fetched directly (null date) gives the net total the screen must show,
        // formatted with the default StoreLocale.
        val today = runBlocking { api.getEodReport(null) }.data!!
        await { shows(StoreLocale.default.formatMoney(today.revenue.netTotal)) }

        rule.onNode(hasContentDescription("Previous day")).performClick()
        // Yesterday in the store's time zone must equal the date of the report the server returns
        // for it.
        val yesterday = LocalDate.now(ZoneId.of("Australia/Sydney")).minusDays(1)
        val report = runBlocking { api.getEodReport(yesterday.toString()) }.data!!
        assertEquals(yesterday.toString(), report.date)
        await { shows(yesterday.toString()) && shows(StoreLocale.default.formatMoney(report.revenue.netTotal)) }
        // A refresh reloads the day on screen, not today.
        vm.refresh()
        await { !vm.uiState.value.isLoading }
        assertEquals(yesterday.toString(), vm.uiState.value.eodReport?.date)

        click("Print report")
        // One job and a count of one printer, the printer created at the start of this test.
        await { listener.jobs.count { it.isPrintJob } == 1 && shows("Report sent to 1 printer(s)") }

        click("Print options")
        // The toggle with no text of its own is switched; it must schedule an alarm in the future,
        // at most 24 hours (86 400 000 ms) ahead and at hour 23 in the default zone.
        rule.onNode(isToggleable() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)).performScrollTo().performClick()
        val alarms = shadowOf(screenContext.getSystemService(AlarmManager::class.java))
        await { alarms.peekNextScheduledAlarm() != null }
        val at = ZonedDateTime.now().toInstant().toEpochMilli()
        val trigger = alarms.peekNextScheduledAlarm()!!.triggerAtMs
        assertTrue(trigger > at && trigger - at <= 24 * 3_600_000L)
        assertEquals(23, java.time.Instant.ofEpochMilli(trigger).atZone(ZoneId.systemDefault()).hour)
    }

    @Test
    fun unpairingNeedsTheManagerPinAndClearsTheDevice() {
        var unpaired = false
        show { unpaired = true }
        // A wrong PIN must show the error and keep the device paired; 1234 then clears pairing and
        // calls onUnpair.
        click("Unpair device")
        "0000".forEach { rule.onAllNodes(hasText(it.toString()) and hasClickAction()).onFirst().performClick() }
        await { shows("Incorrect PIN") }
        assertTrue(graph.deviceAuth.isPaired)

        "1234".forEach { rule.onAllNodes(hasText(it.toString()) and hasClickAction()).onFirst().performClick() }
        await { unpaired }
        assertTrue(!graph.deviceAuth.isPaired)
    }
}
