/*
 * Builds a paired device on a local ApiStandIn server and constructs SettingsViewModel from
 * PrintingGraph's printing collaborators plus new preference and notification objects.
 * Construction order matters: the host property is set from the started server before
 * PrintingGraph is built, and device auth is saved before any view model is requested. awaitMain
 * gives Robolectric tests a polling wait, and shutdown clears the property and stops the server.
 */
package `is`.spatula.merchant.feature.settings

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import `is`.spatula.merchant.core.network.ApiHostProvider
import `is`.spatula.merchant.core.notifications.NotificationSoundPlayer
import `is`.spatula.merchant.core.notifications.PushSubscriptionStore
import `is`.spatula.merchant.core.preferences.KitchenModePreferences
import `is`.spatula.merchant.core.preferences.SchedulePromotePreferences
import `is`.spatula.merchant.core.printing.PrintingGraph
import `is`.spatula.merchant.stubs.server.ApiStandIn
import org.robolectric.shadows.ShadowLooper

/**
 * A paired device on the API stand-in and SettingsViewModel with its collaborators as Hilt
 * builds them (the app's Hilt root joins later).
 */
class SettingsGraph {
    val standIn = ApiStandIn()
    val base = standIn.start().also { System.setProperty(ApiHostProvider.API_HOST_PROPERTY, it) }
    val app: Application = ApplicationProvider.getApplicationContext()
    val printing = PrintingGraph(base)
    val api = printing.api
    val deviceAuth = printing.net.deviceAuth.apply {
        saveDeviceAuth(standIn.issueToken(), "store_surry_hills", "Spatula Test Kitchen", "spatula", "tenant", "en-AU")
    }

    /**
     * Each call returns a new view model; the preference and sound objects built here are new
     * instances on the same application context, while the printing collaborators are shared
     * through the graph.
     */
    fun viewModel() = SettingsViewModel(
        app, api, deviceAuth, NotificationSoundPlayer(app), printing.escPos, PushSubscriptionStore(app),
        SchedulePromotePreferences(app), KitchenModePreferences(app), printing.prepPrefs, printing.templates,
        printing.eodPrefs, printing.sunmi, printing.btSpeedPrefs, printing.textModePrefs, printing.starPrefs,
        printing.statusTracker, printing.flags,
    )

    fun shutdown() {
        System.clearProperty(ApiHostProvider.API_HOST_PROPERTY)
        standIn.shutdown()
    }
}

/** Waits for [done], letting the stand-in's replies reach the main looper between checks. */
fun awaitMain(timeoutMs: Long = 15_000, idle: () -> Unit = {}, done: () -> Boolean) {
    // Wall-clock deadline of 15 000 ms by default; each pass runs the idle hook (Compose tests
    // pass waitForIdle), drains the main looper and sleeps 20 ms, and check fails with "Timed out"
    // once the deadline passes.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        idle()
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
