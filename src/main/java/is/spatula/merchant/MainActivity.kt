package `is`.spatula.merchant

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dagger.hilt.android.AndroidEntryPoint
import `is`.spatula.merchant.core.auth.DeviceAuthRepository
import `is`.spatula.merchant.core.auth.StaffPinRepository
import `is`.spatula.merchant.core.events.AuthEventBus
import `is`.spatula.merchant.core.flags.FeatureFlagsRepository
import `is`.spatula.merchant.core.locale.StoreLocale
import `is`.spatula.merchant.core.locale.StoreLocaleHolder
import `is`.spatula.merchant.core.network.LiveUpdatesClient
import `is`.spatula.merchant.core.network.NetworkMonitor
import `is`.spatula.merchant.core.observability.CrashReporter
import `is`.spatula.merchant.core.update.PlayUpdateManager
import `is`.spatula.merchant.feature.pin.InactivityTracker
import `is`.spatula.merchant.ui.theme.MerchantAppTheme
import java.util.Locale
import javax.inject.Inject

@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity() {

    @Inject lateinit var authEventBus: AuthEventBus

    @Inject lateinit var deviceAuth: DeviceAuthRepository

    @Inject lateinit var staffPin: StaffPinRepository

    @Inject lateinit var featureFlags: FeatureFlagsRepository

    @Inject lateinit var inactivityTracker: InactivityTracker

    @Inject lateinit var networkMonitor: NetworkMonitor

    @Inject lateinit var storeLocaleHolder: StoreLocaleHolder

    @Inject lateinit var liveUpdates: LiveUpdatesClient

    // In-app update flow. Initialised in onCreate after the crash-screen
    // short-circuit.
    internal lateinit var playUpdateManager: PlayUpdateManager

    /**
     * Registered as a property initializer because result launchers must be registered before the
     * Activity reaches STARTED.
     */
    private val playUpdateLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartIntentSenderForResult(),
    ) { result -> playUpdateManager.onFlowResult(result.resultCode) }

    // Order id from a notification deep-link extra; the composable opens
    // its OrderChat once paired and staff-logged-in. Set on cold start and
    // on re-intent alike.
    internal val chatDeepLinkOrderId = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)

    // Order id from a tapped new-order or courier notification; opened like the chat one, without
    // the chat.
    internal val orderDeepLinkOrderId = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)

    // Address of a device from a USB_DEVICE_ATTACHED intent, held here until
    // the composable hands it to the view model.
    internal val usbAttachedAddress = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the theme is in place before any window or view is created.
        setTheme(R.style.Theme_SpatulaMerchant)
        // The brand intro plays only on a fresh launcher start, not when the
        // Activity is re-created from saved state.
        val playBrandIntro =
            savedInstanceState == null &&
            intent?.action == Intent.ACTION_MAIN &&
            intent?.hasCategory(Intent.CATEGORY_LAUNCHER) == true
        super.onCreate(savedInstanceState)

        // Read before the crash-screen short-circuit.
        readChatDeepLink(intent)
        readOrderDeepLink(intent)
        readUsbAttach(intent)

        // Check if the previous run crashed (within the last minute).
        val prefs = getSharedPreferences("crash_log", MODE_PRIVATE)
        // A missing time reads as 0, which is never within the last minute, so only a timestamped
        // crash counts.
        val lastCrash = prefs.getString("last_crash", null)
        val crashTimestamp = prefs.getLong("last_crash_time", 0L)
        // 60_000 ms is one minute. A crash saved 61 s ago starts normally.
        val recentCrash = lastCrash != null &&
            (System.currentTimeMillis() - crashTimestamp) < 60_000

        // Set store context for crash reports
        CrashReporter.setStore(deviceAuth.storeId, deviceAuth.storeName)

        if (recentCrash && lastCrash != null) {
            // Cleared before the crash screen shows, so the next launch starts normally instead of
            // showing the same trace again.
            prefs.edit().remove("last_crash").remove("last_crash_time").apply()
            CrashReporter.reportSavedCrash(lastCrash)
            showCrashScreen(lastCrash)
            // Returning here skips playUpdateManager setup and the main content, which is why
            // onResume and onDestroy check isInitialized.
            return
        }

        // Edge-to-edge failures are logged, not fatal.
        @Suppress("ForbiddenApi")
        try { enableEdgeToEdge() } catch (e: Exception) { Log.e(TAG, "enableEdgeToEdge failed", e) }
        // Keep screen on
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // In-app updates; checked from onResume.
        playUpdateManager = PlayUpdateManager(this, playUpdateLauncher)

        // Apply saved locale as early as possible.
        val configuredLocales = AppCompatDelegate.getApplicationLocales()
        if (deviceAuth.isPaired) {
            // Paired: the persisted store locale goes to StoreLocaleHolder
            // before setContent, and seeds AppCompat when no app locale is set.
            val seeded = StoreLocale.fromApi(deviceAuth.locale, deviceAuth.timezone, deviceAuth.currency)
            storeLocaleHolder.update(seeded)
            // An empty list means no app locale has been chosen yet. Seeding only then keeps a
            // locale chosen earlier.
            if (configuredLocales.size() == 0) {
                val listCompat = LocaleListCompat.create(seeded.locale)
                Log.d(TAG, "Paired, first launch — seeding AppCompat locale: ${deviceAuth.locale}")
                AppCompatDelegate.setApplicationLocales(listCompat)
            }
        } else if (configuredLocales.size() == 0) {
            // Unpaired: follow the device language only for de and nl.
            val deviceLanguage = Locale.getDefault().language
            // Any other device language leaves the app locale unset.
            if (deviceLanguage == "de" || deviceLanguage == "nl") {
                Log.d(TAG, "Unpaired, device language=$deviceLanguage — auto-applying")
                AppCompatDelegate.setApplicationLocales(
                    LocaleListCompat.create(Locale.forLanguageTag(deviceLanguage)),
                )
            }
        }

        setContent {
            val locale by storeLocaleHolder.locale.collectAsStateWithLifecycle()
            // Re-run whenever the store locale changes.
            LaunchedEffect(locale) { localeSync(locale) }
            MerchantAppTheme {
                MainContent(
                    locale = locale,
                    activity = this@MainActivity,
                    playBrandIntro = playBrandIntro,
                )
            }
        }
    }

    private fun showCrashScreen(crashTrace: String) {
        setContent {
            CrashScreenContent(crashTrace)
        }
    }

    override fun onStart() {
        super.onStart()
        // Only a paired device connects. onStop disconnects either way.
        if (deviceAuth.isPaired) {
            liveUpdates.connect()
        }
    }

    override fun onStop() {
        super.onStop()
        liveUpdates.disconnect()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // lateinit guard: a touch must not throw before the tracker is set.
        if (::inactivityTracker.isInitialized) inactivityTracker.onUserInteraction()
        return super.dispatchTouchEvent(ev)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one.
        setIntent(intent)
        readChatDeepLink(intent)
        readOrderDeepLink(intent)
        readUsbAttach(intent)
    }

    private fun readUsbAttach(intent: Intent?) {
        if (intent?.action != android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED) return
        // API 33 added the typed getParcelableExtra. Older levels need the deprecated untyped
        // call.
        val device = if (android.os.Build.VERSION.SDK_INT >= 33) {
            intent?.getParcelableExtra(
                android.hardware.usb.UsbManager.EXTRA_DEVICE,
                UsbDevice::class.java,
            )
        } else {
            @Suppress("DEPRECATION")
            intent?.getParcelableExtra<UsbDevice>(android.hardware.usb.UsbManager.EXTRA_DEVICE)
        }
        // No device extra leaves any pending address untouched.
        device?.let { usbAttachedAddress.value = `is`.spatula.merchant.core.printing.UsbPrinterTransport.addressFor(it) }
    }

    override fun onResume() {
        super.onResume()
        if (::playUpdateManager.isInitialized) playUpdateManager.check()
    }

    override fun onDestroy() {
        if (::playUpdateManager.isInitialized) playUpdateManager.dispose()
        super.onDestroy()
    }

    private fun readOrderDeepLink(intent: Intent?) {
        val orderId = intent?.getStringExtra(EXTRA_ORDER_ID)
        if (!orderId.isNullOrBlank()) {
            orderDeepLinkOrderId.value = orderId
            intent?.removeExtra(EXTRA_ORDER_ID) // one-shot, as the chat link
        }
    }

    private fun readChatDeepLink(intent: Intent?) {
        val orderId = intent?.getStringExtra(EXTRA_OPEN_CHAT_ORDER_ID)
        // Null or blank ids are ignored and keep any pending id.
        if (!orderId.isNullOrBlank()) {
            chatDeepLinkOrderId.value = orderId
            // Removed from the intent so a re-created Activity reading the same intent does not
            // open the chat again.
            intent?.removeExtra(EXTRA_OPEN_CHAT_ORDER_ID) // one-shot
        }
    }

    companion object {
        private const val TAG = "MainActivity"
        const val EXTRA_OPEN_CHAT_ORDER_ID = "openChatOrderId"
        const val EXTRA_ORDER_ID = "orderId"
    }
}
