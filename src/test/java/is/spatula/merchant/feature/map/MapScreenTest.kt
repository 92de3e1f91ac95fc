/*
 * Drives the map tab against an ApiStandIn server that each test starts for itself. The test
 * points the API host property at that server and saves a device auth and paired host for
 * TestNetwork. show() renders MapScreen with a fresh MapViewModel and returns it, so tests can
 * read its flows alongside the screen. The tests find the MapView in the activity's view tree and
 * read its point annotations as pins. They check pin counts, positions and icon size through
 * filtering, selection and refresh, and check that a failed load recovers through Retry once the
 * server is back on the same port.
 */
package `is`.spatula.merchant.feature.map

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import `is`.spatula.merchant.core.network.ApiHostProvider
import `is`.spatula.merchant.core.network.PollScheduler
import `is`.spatula.merchant.core.network.TestNetwork
import `is`.spatula.merchant.core.network.models.UpdateOrderStatusRequest
import `is`.spatula.merchant.stubs.server.ApiStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The map tab (screen + MapViewModel wired as Hilt wires them) on the API stand-in and the Mapbox stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class MapScreenTest {

    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val standIn = ApiStandIn()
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

    private fun awaitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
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
     * Substring match, so "#1002" matches a row whose text holds more.
     */
    private fun click(text: String) = rule.onAllNodes(hasText(text, substring = true) and hasClickAction()).onFirst().performClick()

    /** Taps the filter chip showing [label] with its count badge at [count]. */
    private fun chip(label: String, count: Int) =
        rule.onNode(hasText(label) and hasText(count.toString()) and hasClickAction()).performClick()

    private fun show(): MapViewModel {
        val vm = MapViewModel(app, net.api, PollScheduler())
        rule.setContent { MapScreen(vm) }
        return vm
    }

    /**
     * Searches depth first from the decor view and returns the first MapView found, or null if
     * there is none.
     */
    private fun mapView(v: View = rule.activity.window.decorView): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { mapView(g.getChildAt(it)) } }

    /**
     * Flattens the annotations of every annotation manager. The list is empty when no map is
     * found.
     */
    private fun pins(): List<PointAnnotation> = mapView()?.annotations?.managers?.flatMap { it.annotations }.orEmpty()

    /**
     * single throws unless exactly one pin sits at the point, so each call also serves as an
     * assertion.
     */
    private fun pinAt(lng: Double, lat: Double) = pins().single { it.point == Point.fromLngLat(lng, lat) }

    @Test
    fun listsFiltersSelectsAndRefreshesDeliveries() {
        val vm = show()
        // The list rows and the full set of pins are both awaited before any check.
        awaitUntil { shows("#1002") && shows("Jordan Lee") && pins().size == 6 }
        // Three active deliveries, each with a location, latest ready time first; drivers below.
        assertTrue(shows("3 active · 3 on the map"))
        assertEquals(listOf(1002, 1011, 1005), vm.filteredDeliveries.value.map { it.orderNumber })
        assertEquals(mapOf("confirmed" to 1, "preparing" to 1, "delivering" to 1), vm.statusCounts.value)
        // The store, three deliveries and the two drivers who report a location.
        pinAt(151.2094, -33.8886)
        listOf(151.2148 to -33.8829, 151.216 to -33.881, 151.2123 to -33.8845).forEach { (lng, lat) -> pinAt(lng, lat) }

        chip("Preparing", 1)
        awaitUntil { !shows("#1002") }
        assertTrue(shows("#1011"))
        // Filtering to one delivery leaves 4 pins: the store, that delivery and the two drivers.
        assertEquals(4, pins().size)
        chip("All", 3)
        awaitUntil { shows("#1002") && pins().size == 6 }

        click("#1002")
        // Selecting a row moves the camera to that delivery's pin.
        awaitUntil { mapView()!!.mapboxMap.camera?.center == Point.fromLngLat(151.2148, -33.8829) }
        // The selected pin is drawn with a wider icon than an unselected delivery's pin.
        val selected = pinAt(151.2148, -33.8829).iconImageBitmap!!.width
        assertTrue(selected > pinAt(151.2123, -33.8845).iconImageBitmap!!.width)

        // Changes the order on the server directly, outside the screen, so only the refresh can
        // bring the change in.
        runBlocking { net.api.updateOrderStatus("ord_1002", UpdateOrderStatusRequest("preparing")) }
        rule.onNode(hasContentDescription("Refresh deliveries")).performClick()
        awaitUntil { vm.statusCounts.value["preparing"] == 2 }
        chip("Preparing", 2)
        // Two preparing deliveries plus the store and the two drivers make 5 pins.
        awaitUntil { pins().size == 5 }
        assertEquals(listOf(1002, 1011), vm.filteredDeliveries.value.map { it.orderNumber })
    }

    @Test
    fun aFailedLoadShowsRetryWhichReloads() {
        val port = standIn.baseUrl().substringAfter("127.0.0.1:").substringBefore('/').toInt()
        standIn.shutdown()
        show()
        // Allows up to 20 s for the failed load to show Retry.
        awaitUntil(20_000) { shows("Retry") }
        // Same port, so the saved host reaches the restarted server.
        standIn.start(port)
        click("Retry")
        awaitUntil { shows("#1002") }
    }
}
