package `is`.spatula.merchant.feature.menu

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import `is`.spatula.merchant.core.locale.StoreLocale
import `is`.spatula.merchant.core.network.ApiHostProvider
import `is`.spatula.merchant.core.network.TestNetwork
import `is`.spatula.merchant.core.network.models.MenuProductDto
import `is`.spatula.merchant.core.ui.ActionFailures
import `is`.spatula.merchant.core.ui.ProblemCenter
import `is`.spatula.merchant.stubs.server.ApiStandIn
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Currency
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The MENU tab (MenuScreen with MenuViewModel on its real collaborators) against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2400dp")
class MenuScreenTest {

    @get:Rule
    val rule = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val net = TestNetwork(app)
    /**
     * The view model receives this same instance, so the failure test can collect what the screen
     * reports.
     */
    private val failures = ActionFailures(app, ProblemCenter())
    /**
     * Expected midnights below are built in this zone, so they equal the server values only if the
     * screen resolves presets in the same store zone.
     */
    private val zone = StoreLocale.default.timezone

    companion object {
        private val standIn = ApiStandIn()
        private lateinit var base: String
        /**
         * Calls to this host are expected to fail, so the failure test swaps it in and out of the
         * paired host to make a load or a pause fail on demand.
         */
        private const val DEAD_HOST = "http://127.0.0.1:1/api/v1/"

        @BeforeClass @JvmStatic
        fun start() {
            // base is lateinit and is set here before any test runs, and showMenu uses it as its
            // default host.
            base = standIn.start()
        }

        @AfterClass @JvmStatic
        fun stop() = standIn.shutdown()
    }

    private fun awaitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            rule.waitForIdle()
            // Advances the looper's clock too, so the view model's minimum spinner dwell elapses.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /** Clicks the first node reading [text] (inside a row reading [within]) once it is there. */
    private fun click(text: String, within: String? = null) {
        // With within, a node matches only if it sits under an ancestor whose text contains
        // within, which tells apart same-labelled Pause or Resume buttons on different rows.
        val matcher = if (within == null) hasText(text) else hasText(text) and hasAnyAncestor(hasText(within, substring = true))
        awaitUntil { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(matcher).onFirst().performClick()
    }

    /**
     * Saves device credentials with a freshly issued token and pairs host, then composes the
     * screen and waits until the first load has ended, whether it succeeded or failed.
     */
    private fun showMenu(host: String = base): MenuViewModel {
        net.deviceAuth.saveDeviceAuth(standIn.issueToken(), "store_surry_hills", "Spatula Test Kitchen", "s", "t", "en-AU")
        net.hosts.commitPairedHost(host)
        val vm = MenuViewModel(app, net.api, failures)
        rule.setContent { MenuScreen(vm) }
        awaitUntil { !vm.uiState.value.isLoading }
        return vm
    }

    /**
     * Reads products straight from the server off the main thread, so assertions see stored state.
     * It throws if the response carries no data.
     */
    private fun products(): List<MenuProductDto> = runBlocking(Dispatchers.IO) { net.api.getMenuProducts() }.data!!
    private fun product(id: String) = products().first { it.id == id }
    /**
     * Dismisses the first node that offers a Dismiss action, so the clicks that follow reach the
     * list beneath the open sheet.
     */
    private fun closeSheet() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.Dismiss)).onFirst()
        .performSemanticsAction(SemanticsActions.Dismiss)

    /**
     * Passes when actual, an ISO-8601 instant, lies within 30 seconds of expected in either
     * direction, which absorbs the time between the tap and this check.
     */
    private fun assertAbout(expected: Instant, actual: String?) =
        assertTrue("$actual vs $expected", abs(Duration.between(expected, Instant.parse(actual)).seconds) < 30)

    @Test
    fun listsSearchesCollapsesAndPausesProducts() {
        showMenu()
        listOf("Coffee", "Breakfast & Bakery", "Pizza", "Flat White", "Uncategorised", "Gift Card").forEach { assertTrue(it, shows(it)) }

        // The search box is the only text field. Because "lat" keeps Latte as well as Flat White,
        // the match ignores case.
        rule.onNode(hasSetTextAction()).performTextInput("lat")
        awaitUntil { !shows("Banana Bread") }
        assertTrue(shows("Flat White") && shows("Latte") && !shows("Gift Card"))
        rule.onNode(hasSetTextAction()).performTextReplacement("")
        awaitUntil { shows("Banana Bread") }

        // Collapsing hides a category's products; products without one sit under "Uncategorised".
        click("Pizza")
        awaitUntil { !shows("Margherita") }
        click("Uncategorised")
        awaitUntil { !shows("Gift Card") }
        click("Pizza")
        awaitUntil { shows("Margherita") }

        // Pause opens a duration sheet whose confirm button names the product, and the server must
        // then hold an end about two hours ahead.
        click("Pause", within = "Flat White")
        click("2 hours")
        click("Pause Flat White")
        awaitUntil { product("prd_flat_white").soldOutUntil != null }
        assertAbout(Instant.now().plus(Duration.ofHours(2)), product("prd_flat_white").soldOutUntil)
        click("Resume", within = "Flat White")
        awaitUntil { product("prd_flat_white").soldOutUntil == null }

        click("Pause", within = "Latte")
        click("Until end of tomorrow")
        click("Pause Latte")
        awaitUntil { product("prd_latte").soldOutUntil != null }
        // "Until end of tomorrow" ends at the midnight that begins the day after tomorrow in the
        // store zone, which is today plus two days at start of day.
        assertEquals(LocalDate.now(zone).plusDays(2).atStartOfDay(zone).toInstant(), Instant.parse(product("prd_latte").soldOutUntil))

        click("Pause", within = "Banana Bread")
        // Accepting both pickers unchanged is expected to give tomorrow at 09:00 store time, as
        // the assertion below requires.
        click("Custom")
        click("Set date")
        click("Done")
        click("Set time")
        click("Done")
        click("Pause Banana Bread")
        awaitUntil { product("prd_banana_bread").soldOutUntil != null }
        val custom = LocalDate.now(zone).plusDays(1).atTime(LocalTime.of(9, 0)).atZone(zone).toInstant()
        assertEquals(custom, Instant.parse(product("prd_banana_bread").soldOutUntil))

        // The banner lists what is paused and resumes it all, sizes included.
        awaitUntil { shows("Banana Bread, ") }
        // The wait after Resume all also checks every variant, because the banner's resume covers
        // paused sizes too.
        click("Resume all", within = "items paused")
        awaitUntil { products().none { productPaused(it) || it.variants.any(::variantPaused) } }
    }

    @Test
    fun pausesAndResumesVariantsAddonsSizesAndCategories() {
        showMenu()
        click("Pause", within = "Long Black")
        click("2 hours")
        click("Pause", within = "Regular")
        awaitUntil { product("prd_long_black").variants.first { it.id == "var_lb_reg" }.pausedUntil != null }
        assertAbout(Instant.now().plus(Duration.ofHours(2)), product("prd_long_black").variants.first { it.id == "var_lb_reg" }.pausedUntil)
        click("Resume", within = "Regular")
        awaitUntil { product("prd_long_black").variants.first { it.id == "var_lb_reg" }.pausedUntil == null }
        closeSheet()

        // Sizes on a category header pauses a single size name across all of the category's
        // products.
        click("Sizes", within = "Pizza")
        click("4 hours")
        click("Pause", within = "Large")
        // Takes the Large variant of each pizza product from the server, and first throws if a
        // pizza product has none.
        val larges = { products().filter { it.categoryId == "cat_pizza" }.map { p -> p.variants.first { it.name == "Large" } } }
        awaitUntil { larges().all { it.pausedUntil != null } }
        assertAbout(Instant.now().plus(Duration.ofHours(4)), larges().first().pausedUntil)
        awaitUntil { shows("2 of 2 paused") }
        click("Resume", within = "Large")
        awaitUntil { larges().all { it.pausedUntil == null } }
        closeSheet()

        val coffee = { products().filter { it.categoryId == "cat_coffee" } }
        // Pause all pauses each Coffee product with one duration. Rest of today ends at the next
        // store-zone midnight, which is today plus one day.
        click("Pause all", within = "Coffee")
        click("Rest of today")
        click("Pause Coffee")
        awaitUntil { coffee().all { it.soldOutUntil != null } }
        assertEquals(LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant(), Instant.parse(coffee().first().soldOutUntil))
        awaitUntil { shows("3 paused") }
        click("Resume all", within = "Coffee")
        awaitUntil { coffee().none { productPaused(it) } }

        click("Add-ons")
        rule.onNode(hasSetTextAction()).performTextInput("milk")
        awaitUntil { !shows("Extra shot") }
        rule.onNode(hasSetTextAction()).performTextReplacement("")
        awaitUntil { shows("Extra shot") }
        // Finds the add-on through Flat White's modifier groups, so it must be offered there.
        val extraShot = { product("prd_flat_white").modifierGroups.flatMap { it.modifiers }.first { it.id == "mod_extra_shot" } }
        // On this tab the duration is chosen once above the list, and each row's Pause then
        // applies it.
        click("2 hours")
        click("Pause", within = "Extra shot")
        awaitUntil { extraShot().pausedUntil != null }
        assertAbout(Instant.now().plus(Duration.ofHours(2)), extraShot().pausedUntil)
        click("Resume", within = "Extra shot")
        awaitUntil { extraShot().pausedUntil == null }
        // The seeded soy milk is paused: the banner resumes every paused add-on.
        click("Resume all", within = "add-on paused")
        awaitUntil { products().flatMap { it.modifierGroups }.flatMap { it.modifiers }.none(::modifierPaused) }
    }

    @Test
    fun aFailedCallShowsTheFailureWithRetry() {
        val seen = mutableListOf<ActionFailures.Failure>()
        // An unconfined dispatcher starts collecting on this thread straight away, so the
        // collector is subscribed before showMenu runs.
        CoroutineScope(Dispatchers.Unconfined).launch { failures.failures.collect { seen += it } }
        showMenu(DEAD_HOST)
        awaitUntil { shows("Retry") }
        net.hosts.commitPairedHost(base)
        click("Retry")
        awaitUntil { shows("Flat White") }

        // The host fails again only after the list has loaded, so the pause call is what fails,
        // not the load.
        net.hosts.commitPairedHost(DEAD_HOST)
        click("Pause", within = "Margherita")
        click("2 hours")
        click("Pause Margherita")
        awaitUntil { seen.isNotEmpty() }
        // single() also shows that the failed first load sent nothing to this collector.
        assertTrue(seen.single().message, seen.single().message.startsWith("Could not pause Margherita: "))
        net.hosts.commitPairedHost(base)
        // The failure must carry a retry, which runs on the UI thread once idle and repeats the
        // pause against the working host.
        rule.runOnIdle { seen.single().retry!!.invoke() }
        awaitUntil { product("prd_margherita").soldOutUntil != null }
        runBlocking(Dispatchers.IO) { net.api.resumeProduct("prd_margherita") }
    }

    @Test
    fun presetDurationsEndInTheStoresTimeZone() {
        val ny = ZoneId.of("America/New_York")
        val store = StoreLocale(Locale.US, ny, Currency.getInstance("USD"))
        val today = LocalDate.now(ny)
        // The day presets are compared exactly against New York midnights, while the hour presets
        // get the 30-second tolerance.
        assertEquals(today.plusDays(1).atStartOfDay(ny).toInstant(), Instant.parse(computePauseUntil(PauseDuration.TODAY, store)))
        assertEquals(today.plusDays(2).atStartOfDay(ny).toInstant(), Instant.parse(computePauseUntil(PauseDuration.TOMORROW, store)))
        assertAbout(Instant.now().plus(Duration.ofHours(2)), computePauseUntil(PauseDuration.TWO_HOURS, store))
        assertAbout(Instant.now().plus(Duration.ofHours(4)), computePauseUntil(PauseDuration.FOUR_HOURS, store))
        assertNull(computePauseUntil(PauseDuration.CUSTOM, store))

        // A custom end is the picked wall-clock time in the store's zone, once both parts are picked.
        val selection = PauseSelection().apply { duration = PauseDuration.CUSTOM; customDate = LocalDate.of(2030, 1, 2) }
        assertNull(selection.resolve(store))
        selection.customTime = LocalTime.of(9, 30)
        // A date alone resolves to null. New York is UTC−5 in January, so 09:30 local time is
        // stored as 14:30Z.
        assertEquals("2030-01-02T14:30:00Z", selection.resolve(store))
    }
}
