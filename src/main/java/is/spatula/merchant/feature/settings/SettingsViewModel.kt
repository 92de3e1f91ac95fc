package `is`.spatula.merchant.feature.settings

import android.app.Application
import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel

import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.auth.DeviceAuthRepository
import `is`.spatula.merchant.core.flags.FeatureFlagsRepository
import `is`.spatula.merchant.core.network.ApiService
import `is`.spatula.merchant.core.network.isNoConnection
import `is`.spatula.merchant.core.network.safeApiCallSimple
import `is`.spatula.merchant.core.network.models.AuthorizeActionRequest
import `is`.spatula.merchant.core.network.models.CreatePrinterRequest
import `is`.spatula.merchant.core.network.models.DriverShiftDto
import `is`.spatula.merchant.core.network.models.EodReportDto
import `is`.spatula.merchant.core.network.models.MarketplacePrepTimeRequest
import `is`.spatula.merchant.core.network.models.MarketplaceStoreStatusDto
import `is`.spatula.merchant.core.network.models.MarketplaceStoreStatusRequest
import `is`.spatula.merchant.core.network.models.PrinterDto
import `is`.spatula.merchant.core.network.models.PushSubscribeRequest
import `is`.spatula.merchant.core.network.models.ReceiptTemplateSummaryDto
import `is`.spatula.merchant.core.network.models.StoreDto
import `is`.spatula.merchant.core.network.models.StoreSettingsDto
import `is`.spatula.merchant.core.network.models.UnpairRequest
import `is`.spatula.merchant.core.network.models.UpdatePrinterRequest
import `is`.spatula.merchant.core.network.models.UpdateSettingsRequest
import `is`.spatula.merchant.core.network.models.VerifyPinRequest
import `is`.spatula.merchant.core.notifications.NotificationSoundPlayer
import `is`.spatula.merchant.core.notifications.PushSubscriptionStore
import `is`.spatula.merchant.core.preferences.BtPrintSpeedPreferences
import `is`.spatula.merchant.core.preferences.EodPrintPreferences
import `is`.spatula.merchant.core.preferences.EodSection
import `is`.spatula.merchant.core.preferences.KitchenModePreferences
import `is`.spatula.merchant.core.preferences.PrepDocketPreferences
import `is`.spatula.merchant.core.preferences.ReceiptTextModePreferences
import `is`.spatula.merchant.core.preferences.SchedulePromotePreferences
import `is`.spatula.merchant.core.preferences.StarPrinterPreferences
import `is`.spatula.merchant.core.printing.EscPosPrinter
import `is`.spatula.merchant.core.printing.PrinterStatusTracker
import `is`.spatula.merchant.core.printing.SunmiDeviceDetector
import `is`.spatula.merchant.core.printing.SunmiInternalPrinter
import `is`.spatula.merchant.core.printing.TemplateRepository
import `is`.spatula.merchant.core.printing.usesBluetooth
import `is`.spatula.merchant.core.scheduling.EodAutoPrintScheduler
import `is`.spatula.merchant.ui.components.ManagerPinResult

import java.time.LocalDate
import java.time.ZoneId

import javax.inject.Inject

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

@HiltViewModel
class SettingsViewModel @Inject constructor(
    internal val app: Application,
    internal val api: ApiService,
    private val deviceAuth: DeviceAuthRepository,
    private val soundPlayer: NotificationSoundPlayer,
    private val escPosPrinter: EscPosPrinter,
    private val pushStore: PushSubscriptionStore,
    private val schedulePromotePrefs: SchedulePromotePreferences,
    private val kitchenModePrefs: KitchenModePreferences,
    private val prepDocketPrefs: PrepDocketPreferences,
    private val templateRepository: TemplateRepository,
    private val eodPrintPrefs: EodPrintPreferences,
    private val sunmiInternalPrinter: SunmiInternalPrinter,
    private val btPrintSpeedPrefs: BtPrintSpeedPreferences,
    private val receiptTextModePrefs: ReceiptTextModePreferences,
    private val starPrinterPrefs: StarPrinterPreferences,
    // Per-printer up/down state, recorded after test prints when the
    // printer-watch flag is on.
    private val printerStatusTracker: PrinterStatusTracker,
    private val featureFlags: FeatureFlagsRepository,
) : ViewModel() {

    val schedulePromoteMinutes = schedulePromotePrefs.promoteMinutes
    val scheduleLookaheadHours = schedulePromotePrefs.lookaheadHours
    val kitchenModeEnabled = kitchenModePrefs.enabled
    val btPrintSpeed = btPrintSpeedPrefs.preset
    val prepModes = prepDocketPrefs.modes
    val prepHideSizes = prepDocketPrefs.hideSizes
    val receiptTextModeIds = receiptTextModePrefs.ids
    val eodPrintConfig = eodPrintPrefs.config

    fun setSchedulePromoteMinutes(value: Int) { schedulePromotePrefs.setPromoteMinutes(value) }
    fun setScheduleLookaheadHours(value: Int) { schedulePromotePrefs.setLookaheadHours(value) }
    fun setKitchenModeEnabled(value: Boolean) { kitchenModePrefs.setEnabled(value) }
    fun setBtPrintSpeed(preset: BtPrintSpeedPreferences.Preset) { btPrintSpeedPrefs.setPreset(preset) }
    fun setPrinterPrepMode(printerId: String, mode: PrepDocketPreferences.Mode) = prepDocketPrefs.setMode(printerId, mode)
    fun setPrinterPrepHideSizes(printerId: String, hide: Boolean) = prepDocketPrefs.setHideSizes(printerId, hide)
    fun setReceiptTextMode(printerId: String, enabled: Boolean) { receiptTextModePrefs.setTextMode(printerId, enabled) }
    fun setEodPrintSection(section: EodSection, enabled: Boolean) { eodPrintPrefs.setSection(section, enabled) }

    /**
     * The starting push state comes from the local store, not the server; only `togglePushReal`
     * changes it afterwards.
     */
    private val _uiState = MutableStateFlow(UiState(isPushSubscribed = pushStore.isSubscribed))
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * Falls back to the localized placeholder when no store name is stored.
     */
    val storeName: String get() = deviceAuth.storeName
        ?: app.getString(R.string.settings_store_fallback)

    data class UiState(
        val store: StoreDto? = null,
        val settings: StoreSettingsDto? = null,
        val printers: List<PrinterDto> = emptyList(),
        val templates: List<ReceiptTemplateSummaryDto> = emptyList(),
        val printerCode: String? = null,
        val eodReport: EodReportDto? = null,
        val driverShifts: List<DriverShiftDto> = emptyList(),
        val isLoadingDriverShifts: Boolean = false,
        val isPushSubscribed: Boolean = false,
        val isLoading: Boolean = true,
        val error: String? = null,
        val isSaving: Boolean = false,
        val eodDate: LocalDate? = null, // null = today
        val isEodLoading: Boolean = false, // loading specifically for EOD date navigation
        val activeServiceTab: String = "pickup",
        val testingPrinterId: String? = null,
        /**
         * One-shot confirmation after an action that succeeded, e.g. a test
         * print or an EOD report sent to printers. `clearPrintStatus()`
         * dismisses it.
         */
        val printStatus: String? = null,
        // Marketplace online/offline status and its in-flight flag.
        val marketplaceStatus: MarketplaceStoreStatusDto? = null,
        val isTogglingMarketplace: Boolean = false,
        // Marketplace prep-notification lead time and its in-flight flag.
        val marketplacePrepMinutes: Int? = null,
        val isSavingMarketplacePrep: Boolean = false,
    )

    // Key of the sound currently being previewed, kept apart from `_uiState`.
    private val _previewingSound = MutableStateFlow<String?>(null)
    val previewingSound: StateFlow<String?> = _previewingSound.asStateFlow()

    /** Whether the merchant problem-signal warning banners are enabled. */
    val problemBannersOn: Boolean
        get() = featureFlags.current.value.merchantProblemBannersEnabled

    /**
     * Loading starts as soon as the view model is created.
     */
    init {
        loadAll()
    }

    private fun loadAll() {
        viewModelScope.launch {
            // Also set on reload and refresh, so the screen shows loading again until every read
            // has returned.
            _uiState.update { it.copy(isLoading = true) }

            // Independent reads, fired concurrently.
            val store = async { safeApiCallSimple { api.getStore() } }
            val settings = async { safeApiCallSimple { api.getSettings() } }
            val printers = async { safeApiCallSimple { api.getPrinters() } }
            val templates = async { safeApiCallSimple { api.getReceiptTemplates() } }
            val printerCode = async { safeApiCallSimple { api.getPrinterCode() } }
            val eod = async { safeApiCallSimple { api.getEodReport(_uiState.value.eodDate?.toString()) } }
            val driverShifts = async { safeApiCallSimple { api.getDriverShiftTotals() } }
            val marketplace = async { safeApiCallSimple { api.getMarketplaceStoreStatus() } }
            val marketplacePrep = async { safeApiCallSimple { api.getMarketplacePrepTime() } }

            // All nine calls are already running. Awaiting in this order only fixes when results
            // are read, so the wait lasts as long as the slowest call.
            val storeResp = store.await()
            val settingsResp = settings.await()
            val printersResp = printers.await()
            val templatesResp = templates.await()
            val printerCodeResp = printerCode.await()
            val eodResp = eod.await()
            val driversResp = driverShifts.await()
            val marketplaceResp = marketplace.await()
            val marketplacePrepResp = marketplacePrep.await()

            // An error is surfaced only when both the store and the settings
            // reads failed.
            val error = if (!storeResp.success && !settingsResp.success) {
                // The message comes from the store read's error only; the settings read's error is
                // never shown.
                storeResp.error?.displayMessage
                    ?: app.getString(R.string.error_failed_load_settings)
            } else null
            // Every field is overwritten, so on a reload a read that failed replaces the earlier
            // value with null or an empty list. Only `error` depends on the store and settings
            // reads.
            _uiState.update {
                it.copy(
                    store = storeResp.data,
                    settings = settingsResp.data,
                    printers = printersResp.data ?: emptyList(),
                    templates = templatesResp.data?.templates ?: emptyList(),
                    printerCode = printerCodeResp.data?.printerCode,
                    eodReport = eodResp.data,
                    driverShifts = driversResp.data?.drivers ?: emptyList(),
                    isLoading = false,
                    error = error,
                    marketplaceStatus = marketplaceResp.data,
                    marketplacePrepMinutes = marketplacePrepResp.data?.minutes,
                )
            }
        }
    }

    /**
     * Sets the store's marketplace online state, optionally pausing for
     * [pauseMinutes].
     *
     * On success [UiState.marketplaceStatus] is taken from the response; on
     * failure the previous status is kept and an error is surfaced.
     * [UiState.isTogglingMarketplace] is cleared in the same update.
     */
    fun setMarketplaceOnline(online: Boolean, pauseMinutes: Int? = null) {
        viewModelScope.launch {
            _uiState.update { it.copy(isTogglingMarketplace = true) }
            val resp = safeApiCallSimple {
                api.setMarketplaceStoreStatus(MarketplaceStoreStatusRequest(online = online, pauseMinutes = pauseMinutes))
            }
            _uiState.update { state ->
                val newStatus = resp.data ?: state.marketplaceStatus
                state.copy(
                    marketplaceStatus = newStatus,
                    isTogglingMarketplace = false,
                    error = if (resp.success) null
                        else resp.error?.displayMessage
                            ?: app.getString(R.string.error_failed_save),
                )
            }
        }
    }

    /**
     * Saves the marketplace prep-notification lead time in minutes.
     *
     * On success the value from the response (or [minutes] when the response
     * carries none) is stored; on failure the prior value is kept and an
     * error is surfaced. [UiState.isSavingMarketplacePrep] is cleared either way.
     */
    fun setMarketplacePrepTime(minutes: Int) {
        viewModelScope.launch {
            _uiState.update { it.copy(isSavingMarketplacePrep = true) }
            val resp = safeApiCallSimple { api.setMarketplacePrepTime(MarketplacePrepTimeRequest(minutes = minutes)) }
            _uiState.update { state ->
                state.copy(
                    marketplacePrepMinutes = if (resp.success) resp.data?.minutes ?: minutes
                        else state.marketplacePrepMinutes,
                    isSavingMarketplacePrep = false,
                    error = if (resp.success) null
                        else resp.error?.displayMessage
                            ?: app.getString(R.string.error_failed_save),
                )
            }
        }
    }

    /**
     * On-demand driver-shifts read, separate from [loadAll].
     *
     * A failed call keeps the previous list and only clears the in-flight
     * flag; no error is surfaced.
     */
    fun loadDriverShifts() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingDriverShifts = true) }
            val resp = safeApiCallSimple { api.getDriverShiftTotals() }
            _uiState.update { state ->
                state.copy(
                    driverShifts = resp.data?.drivers ?: state.driverShifts,
                    isLoadingDriverShifts = false,
                )
            }
        }
    }

    /**
     * Plays one preview of [soundKey] at the store's configured
     * [StoreSettingsDto.notificationVolume] (70 when unknown) and flips
     * [previewingSound] back to `null` when playback finishes. A second tap on
     * the sound that is playing stops it via [stopPreview].
     */
    fun previewSound(soundKey: String) {
        if (_previewingSound.value == soundKey) { stopPreview(); return }
        _previewingSound.value = soundKey
        // The default 70 applies until settings have loaded or when the store has no volume set.
        val volume = _uiState.value.settings?.notificationVolume ?: 70
        soundPlayer.playOnce(soundKey, volume) {
            // Only clear if we are still the active preview; protects against
            // a stale completion callback racing a freshly-started preview.
            if (_previewingSound.value == soundKey) _previewingSound.value = null
        }
    }

    /** Stops the active preview and clears [previewingSound]. */
    fun stopPreview() {
        soundPlayer.stopAll()
        _previewingSound.value = null
    }

    fun updateSetting(request: UpdateSettingsRequest) {
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true) }
            val resp = safeApiCallSimple { api.updateSettings(request) }
            val data = resp.data
            // A success with no body is handled as a failure and shows the save error.
            if (resp.success && data != null) {
                _uiState.update { state ->
                    // When the response leaves the auto-accept timeout blank,
                    // take the requested value, else the currently-shown one.
                    val backfilled = if (data.autoAcceptTimeoutSeconds == null) {
                        data.copy(
                            autoAcceptTimeoutSeconds = request.autoAcceptTimeoutSeconds
                                ?: state.settings?.autoAcceptTimeoutSeconds,
                        )
                    } else data
                    state.copy(settings = backfilled, isSaving = false)
                }
            } else {
                _uiState.update {
                    it.copy(
                        error = resp.error?.displayMessage
                            ?: app.getString(R.string.error_failed_save),
                        isSaving = false,
                    )
                }
            }
        }
    }

    /**
     * Same as `refresh`; both run a full `loadAll`.
     */
    fun reload() = loadAll()

    /** Re-reads the store settings. */
    fun refreshSettings() {
        viewModelScope.launch {
            // Shares `isSaving` with the writes, so the save indicator shows during this read.
            _uiState.update { it.copy(isSaving = true) }
            val resp = safeApiCallSimple { api.getSettings() }
            // Keep the previous settings when the read returns none; a
            // successful read leaves any existing error as it is.
            _uiState.update { state ->
                state.copy(
                    settings = resp.data ?: state.settings,
                    isSaving = false,
                    error = if (resp.success) state.error
                        else resp.error?.displayMessage
                            ?: app.getString(R.string.error_failed_load_settings),
                )
            }
        }
    }

    fun updatePrepTime(service: String, minutes: Int) {
        // Any other service key is ignored, with no request and no error.
        val request = when (service) {
            "dineIn" -> UpdateSettingsRequest(defaultDineInPrepTime = minutes)
            "pickup" -> UpdateSettingsRequest(defaultPickupPrepTime = minutes)
            "delivery" -> UpdateSettingsRequest(defaultDeliveryPrepTime = minutes)
            else -> return
        }
        updateSetting(request)
    }

    fun updateMinimumOrder(service: String, cents: Int) {
        // Only pickup and delivery take a minimum; any other key is ignored.
        val request = when (service) {
            "pickup" -> UpdateSettingsRequest(minimumPickupOrder = cents)
            "delivery" -> UpdateSettingsRequest(minimumDeliveryOrder = cents)
            else -> return
        }
        updateSetting(request)
    }

    fun toggleAutoAccept(service: String, enabled: Boolean) {
        // When enabling, send a 30-second timeout only if the store has no
        // positive timeout yet; otherwise send null so the existing one stays.
        val timeoutValue = if (enabled) {
            val current = _uiState.value.settings?.autoAcceptTimeoutSeconds
            // A stored timeout of 45 sends null, so 45 is kept. A stored 0, a negative value or no
            // timeout sends 30. Disabling always sends null.
            if (current == null || current <= 0) 30 else null
        } else null

        // Any other service key sends nothing, even when the timeout was computed.
        val request = when (service) {
            "delivery" -> UpdateSettingsRequest(autoAcceptDelivery = enabled, autoAcceptTimeoutSeconds = timeoutValue)
            "pickup" -> UpdateSettingsRequest(autoAcceptPickup = enabled, autoAcceptTimeoutSeconds = timeoutValue)
            "dineIn" -> UpdateSettingsRequest(autoAcceptDineIn = enabled, autoAcceptTimeoutSeconds = timeoutValue)
            else -> return
        }
        updateSetting(request)
    }

    fun setServiceTab(tab: String) {
        _uiState.update { it.copy(activeServiceTab = tab) }
    }

    /**
     * @param receiptTemplateId Optional receipt template to bind the new
     *   printer to.
     * @param prepMode Prep-docket mode stored locally for the new printer
     *   when it is not [PrepDocketPreferences.Mode.OFF].
     * @param isStar Marks the printer's address as a Star printer.
     */
    fun addPrinter(
        name: String,
        ipAddress: String,
        port: Int,
        paperWidth: Int = 80,
        receiptTemplateId: String? = null,
        prepMode: PrepDocketPreferences.Mode = PrepDocketPreferences.Mode.OFF,
        isStar: Boolean = false,
    ) {
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true) }
            val resp = safeApiCallSimple {
                api.createPrinter(CreatePrinterRequest(name = name, ip_address = ipAddress, port = port, paper_width = paperWidth, is_active = true, receipt_template_id = receiptTemplateId))
            }
            val data = resp.data
            if (resp.success && data != null) {
                // Local preferences are written only after the server accepted the printer. The
                // prep mode is keyed by the server-assigned id, while the Star flag is keyed by
                // the IP address.
                if (prepMode != PrepDocketPreferences.Mode.OFF) prepDocketPrefs.setMode(data.id, prepMode)
                if (isStar) starPrinterPrefs.setStar(ipAddress, true)
                // Appended as returned; the list is not de-duplicated or re-read.
                _uiState.update { it.copy(printers = it.printers + data, isSaving = false) }
            } else {
                _uiState.update {
                    it.copy(
                        error = resp.error?.displayMessage
                            ?: app.getString(R.string.error_failed_add_printer),
                        isSaving = false,
                    )
                }
            }
        }
    }

    /**
     * Registers the built-in Sunmi printer as a printer record, using the
     * detected paper width and the first available receipt template.
     *
     * On success the new printer is appended to the list; on failure an
     * error is surfaced.
     */
    fun addSunmiInternalPrinter() {
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true) }
            // Pair the built-in printer with the store's first receipt template.
            val designId = _uiState.value.templates.firstOrNull()?.id
            // Width comes from the device itself, not from any printer record.
            val paperWidth = SunmiDeviceDetector.detectPaperWidthMm()
            val resp = safeApiCallSimple {
                api.createPrinter(CreatePrinterRequest(name = app.getString(R.string.settings_builtin_name), connection_type = "sunmi_internal", paper_width = paperWidth, is_active = true, receipt_template_id = designId))
            }
            val data = resp.data
            if (resp.success && data != null) {
                _uiState.update { it.copy(printers = it.printers + data, isSaving = false) }
            } else {
                _uiState.update {
                    it.copy(
                        error = resp.error?.displayMessage
                            ?: app.getString(R.string.error_failed_register_builtin),
                        isSaving = false,
                    )
                }
            }
        }
    }

    fun removePrinter(printerId: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true) }
            val resp = safeApiCallSimple { api.deletePrinter(printerId) }
            if (resp.success) {
                // Clear any stale prep-docket mode for the removed printer.
                prepDocketPrefs.setMode(printerId, PrepDocketPreferences.Mode.OFF)
                _uiState.update {
                    it.copy(
                        printers = it.printers.filter { p -> p.id != printerId },
                        isSaving = false,
                    )
                }
            } else {
                _uiState.update {
                    it.copy(
                        error = resp.error?.displayMessage
                            ?: app.getString(R.string.error_failed_remove_printer),
                        isSaving = false,
                    )
                }
            }
        }
    }

    fun togglePrinterAutoPrint(printerId: String, enabled: Boolean) {
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true) }
            // The server's returned printer replaces the local entry, so any other fields it
            // changed show too.
            val resp = safeApiCallSimple { api.updatePrinter(printerId, UpdatePrinterRequest(autoPrint = enabled)) }
            val data = resp.data
            if (resp.success && data != null) {
                _uiState.update { state ->
                    state.copy(
                        printers = state.printers.map { if (it.id == printerId) data else it },
                        isSaving = false,
                    )
                }
            } else {
                _uiState.update {
                    it.copy(
                        error = resp.error?.displayMessage
                            ?: app.getString(R.string.error_failed_update_printer),
                        isSaving = false,
                    )
                }
            }
        }
    }

    /**
     * Drop the cached receipt design so the next print/test-print re-fetches
     * it.
     */
    fun refreshReceiptDesign() {
        // Launched on the view-model scope so the call can suspend.
        viewModelScope.launch { templateRepository.invalidate() }
    }

    fun testPrint(printer: PrinterDto) {
        viewModelScope.launch {
            _uiState.update { it.copy(testingPrinterId = printer.id) }
            // Refresh template before test print
            templateRepository.invalidate()
            val result = if (printer.connectionType == "sunmi_internal") {
                sunmiInternalPrinter.printTest(printer)
            } else {
                escPosPrinter.printTest(
                    printer.ipAddress, printer.port, printer.paperWidth,
                    printer.receiptTemplateIds.firstOrNull() ?: printer.receiptTemplateId,
                    printer.id,
                )
            }
            // With the printer-watch flag on, record the outcome in the
            // tracker: success marks the printer up, a transport failure
            // marks it down.
            if (featureFlags.current.value.merchantPrinterWatchEnabled) {
                // A failure that is not a transport failure leaves the tracker as it was.
                val transportError = result.exceptionOrNull()
                if (transportError == null) {
                    printerStatusTracker.markUp(printer.id)
                } else if (PrinterStatusTracker.isTransportFailure(transportError)) {
                    printerStatusTracker.markDown(printer, PrinterStatusTracker.causeOf(transportError))
                }
            }
            _uiState.update {
                if (result.isSuccess) {
                    it.copy(testingPrinterId = null, printStatus = app.getString(R.string.status_test_sent, printer.name))
                } else {
                    // The hint depends on the connection type: internal Sunmi,
                    // Bluetooth or network.
                    val msg = result.exceptionOrNull()
                        ?.let { it.message ?: it::class.simpleName }
                        ?: app.getString(R.string.error_unknown)
                    val hint = when {
                        // Checked before Bluetooth, so a Sunmi internal printer gets the Sunmi
                        // hint whatever `usesBluetooth` reports.
                        printer.connectionType == "sunmi_internal" ->
                            app.getString(R.string.error_test_hint_sunmi)
                        printer.usesBluetooth() ->
                            app.getString(R.string.error_test_hint_bluetooth)
                        else ->
                            app.getString(R.string.error_test_hint_network)
                    }
                    it.copy(
                        testingPrinterId = null,
                        error = app.getString(R.string.error_test_failed, printer.name, msg, hint),
                    )
                }
            }
        }
    }

    /** The store's calendar date — the boundary the EOD arrows clamp to. */
    private fun storeToday(): LocalDate {
        // Zone used only when the stored timezone cannot be resolved.
        val storeZone = ZoneId.of("Australia/Sydney")
        // Any failure to resolve the stored timezone, whatever is thrown, falls back to the fixed
        // zone instead of reaching the EOD arrows.
        val zone = try { ZoneId.of(deviceAuth.timezone) } catch (_: Throwable) { storeZone }
        return LocalDate.now(zone)
    }

    fun loadEodReport() {
        viewModelScope.launch {
            // The date is captured before the loading flag is set. The day-navigation methods
            // update `eodDate` first and then call this.
            val date = _uiState.value.eodDate
            _uiState.update { it.copy(isEodLoading = true) }
            // A null date asks the server for its default report, which the arrows treat as today.
            val resp = safeApiCallSimple { api.getEodReport(date?.toString()) }
            // Only overwrite `eodReport` on success, so a failed load keeps
            // the previously-shown report.
            _uiState.update {
                it.copy(eodReport = if (resp.success) resp.data else it.eodReport, isEodLoading = false)
            }
        }
    }

    /** Navigate to the previous day. */
    fun eodPrevDay() {
        // From today (null), the first step back is the store's yesterday, taken in the store's
        // zone rather than the device default.
        val current = _uiState.value.eodDate ?: storeToday()
        _uiState.update { it.copy(eodDate = current.minusDays(1)) }
        loadEodReport()
    }

    /** Navigate to the next day (cannot go past today). */
    fun eodNextDay() {
        val today = storeToday()
        // Null already means today, so there is no later day; return before any reload.
        val current = _uiState.value.eodDate ?: return // already today
        val next = current.plusDays(1)
        // An `eodDate` of null means the store's today, so the day after the selection becomes
        // null once it reaches today. If the selection is two days back, next is yesterday and is
        // kept. If it is yesterday, next equals today, fails `isBefore`, and null is stored.
        _uiState.update { it.copy(eodDate = if (next.isBefore(today)) next else null) }
        loadEodReport()
    }

    /**
     * Unpairs this device.
     *
     * Makes two server calls whose outcome is ignored, then clears the local
     * device auth and calls [onComplete], so the device always leaves the
     * paired state even when the network calls fail.
     */
    fun unpairDevice(pin: String, onComplete: () -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true) }

            // Step 1: stop push messages to this device; failure is tolerated.
            safeApiCallSimple { api.unsubscribeFcm() }

            // Step 2: PIN-verified server-side unpair; failure is tolerated.
            safeApiCallSimple { api.unpairDevice(UnpairRequest(pin = pin)) }

            // Step 3: local auth clear.
            deviceAuth.clearDeviceAuth()

            _uiState.update { it.copy(isSaving = false) }
            // Called after the local clear, so the caller always sees the device already unpaired.
            onComplete()
        }
    }

    // ── Manager-PIN checks ──
    //
    // Both return a [ManagerPinResult] rather than throwing; the rejected
    // branch carries the message to show.

    /** Verify [pin] for [action] via `authorize-action`. On success
     *  [ManagerPinResult.Authorized.pinVerificationToken] carries the token
     *  returned by the server. */
    suspend fun authorizeManagerAction(pin: String, action: String): ManagerPinResult {
        val resp = safeApiCallSimple { api.authorizeAction(AuthorizeActionRequest(pin, action)) }
        val auth = resp.data
        // `authorized` must also be true; a successful response with it false is a rejection.
        return if (resp.success && auth != null && auth.authorized) {
            ManagerPinResult.Authorized(pinVerificationToken = auth.pinVerificationToken)
        } else {
            ManagerPinResult.Rejected(
                auth?.reason ?: resp.error?.displayMessage
                    ?: app.getString(R.string.error_incorrect_pin)
            )
        }
    }

    /** Verify [pin] via `verify-pin`. Maps a missing connection to "no
     *  connection" copy; anything else to the server message or "incorrect". */
    suspend fun verifyManagerPin(pin: String): ManagerPinResult {
        val resp = safeApiCallSimple { api.verifyPin(VerifyPinRequest(pin)) }
        // Any response body counts as verified; its contents are not inspected.
        return if (resp.success && resp.data != null) {
            ManagerPinResult.Authorized()
        } else {
            // Checked before the server message so a lost connection is not reported as a wrong
            // PIN.
            val message = if (resp.error.isNoConnection()) {
                app.getString(R.string.pin_no_connection)
            } else {
                resp.error?.displayMessage ?: app.getString(R.string.error_incorrect_pin)
            }
            ManagerPinResult.Rejected(message)
        }
    }

    fun refreshPrinterCode() {
        viewModelScope.launch {
            // Shares `isSaving` with the other writes; the old code stays until a new one is
            // returned.
            _uiState.update { it.copy(isSaving = true) }
            val resp = safeApiCallSimple { api.regeneratePrinterCode() }
            val data = resp.data
            if (resp.success && data != null) {
                _uiState.update { it.copy(printerCode = data.printerCode, isSaving = false) }
            } else {
                _uiState.update {
                    it.copy(
                        error = resp.error?.displayMessage
                            ?: app.getString(R.string.error_failed_regenerate_code),
                        isSaving = false,
                    )
                }
            }
        }
    }

    fun refresh() = loadAll()

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    /** Dismiss the one-shot print-confirmation status card. */
    fun clearPrintStatus() {
        _uiState.update { it.copy(printStatus = null) }
    }

    fun printEodReport() {
        viewModelScope.launch {
            val state = _uiState.value
            // Prefer the fetched store record's name over the stored one.
            val store = state.store?.name ?: storeName
            // Re-fetch the report for the selected day before printing; fall
            // back to the previously-loaded report if the re-fetch returns none.
            _uiState.update { it.copy(isEodLoading = true) }
            val freshResp = safeApiCallSimple { api.getEodReport(state.eodDate?.toString()) }
            // Printing uses the fresh report or, failing that, the one in the snapshot taken at
            // the start. The UI keeps whatever report is current when this update runs.
            val eod = freshResp.data ?: state.eodReport
            _uiState.update {
                it.copy(eodReport = freshResp.data ?: it.eodReport, isEodLoading = false)
            }
            // With neither a fresh nor an earlier report there is nothing to print.
            if (eod == null) {
                _uiState.update {
                    it.copy(error = app.getString(R.string.error_eod_refresh_first))
                }
                return@launch
            }
            // Prefer active printers marked "auto-print". Fall back to all
            // active printers so the merchant can always print on demand.
            val all = state.printers
            // Printers come from the snapshot taken when printing started.
            val targets = all.filter { it.isActive && it.autoPrint }
                .ifEmpty { all.filter { it.isActive } }
            if (targets.isEmpty()) {
                _uiState.update {
                    it.copy(error = app.getString(R.string.error_eod_no_printer))
                }
                return@launch
            }
            // Reuse the isSaving gate to prevent overlapping prints; the
            // result is reported through printStatus / error below.
            _uiState.update { it.copy(isSaving = true, printStatus = null) }
            var success = 0
            var fail = 0
            // Printers are tried one after another; a failure on one does not stop the rest.
            for (p in targets) {
                escPosPrinter.printEodReport(p, eod, store).fold(
                    onSuccess = { _ -> success++ },
                    onFailure = { _ -> fail++ },
                )
            }
            // Three targets with two successes give the partial status with 2 and 1. Three
            // successes give the all-printed status with 3. Zero successes give the no-response
            // error and no status. Any success clears an earlier error.
            _uiState.update {
                it.copy(
                    isSaving = false,
                    error = if (success == 0) app.getString(R.string.error_eod_no_response) else null,
                    printStatus = when {
                        success > 0 && fail == 0 ->
                            app.getString(R.string.status_eod_printed_all, success)
                        success > 0 ->
                            app.getString(R.string.status_eod_printed_partial, success, fail)
                        else -> null
                    },
                )
            }
        }
    }

    fun updatePrinter(printerId: String, name: String, ipAddress: String, port: Int, paperWidth: Int, receiptTemplateIds: List<String>) {
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true) }
            val resp = safeApiCallSimple { api.updatePrinter(printerId, UpdatePrinterRequest(name = name, ipAddress = ipAddress.ifEmpty { null }, port = port.takeIf { it > 0 }, paperWidth = paperWidth, receiptTemplateIds = receiptTemplateIds)) }
            val data = resp.data
            if (resp.success && data != null) {
                _uiState.update { state ->
                    state.copy(
                        printers = state.printers.map { if (it.id == printerId) data else it },
                        isSaving = false,
                    )
                }
            } else {
                _uiState.update {
                    it.copy(
                        error = resp.error?.displayMessage
                            ?: app.getString(R.string.error_failed_update_printer),
                        isSaving = false,
                    )
                }
            }
        }
    }

    /** Update a printer's copy count and routing flags. */
    fun updatePrinterOptions(
        printerId: String,
        printCopies: Int? = null,
        printReceipt: Boolean? = null,
        printKitchenTicket: Boolean? = null,
    ) {
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true) }
            val resp = safeApiCallSimple {
                // Only the three options are set; the fields left null are not sent.
                api.updatePrinter(printerId, UpdatePrinterRequest(printReceipt = printReceipt, printKitchenTicket = printKitchenTicket, printCopies = printCopies))
            }
            val data = resp.data
            if (resp.success && data != null) {
                _uiState.update { state ->
                    state.copy(
                        printers = state.printers.map { if (it.id == printerId) data else it },
                        isSaving = false,
                    )
                }
            } else {
                _uiState.update {
                    it.copy(
                        error = resp.error?.displayMessage
                            ?: app.getString(R.string.error_failed_update_printer),
                        isSaving = false,
                    )
                }
            }
        }
    }

    fun togglePushReal() {
        viewModelScope.launch {
            // Read before the in-flight update; it decides whether this call subscribes or
            // unsubscribes.
            val isCurrentlySubscribed = _uiState.value.isPushSubscribed
            _uiState.update { it.copy(isSaving = true) }
            try {
                if (isCurrentlySubscribed) {
                    // Unsubscribe
                    val resp = safeApiCallSimple { api.unsubscribePush() }
                    if (resp.success) {
                        // The local flag changes only after the server accepts, so a failed call
                        // leaves the stored and shown state matching.
                        pushStore.isSubscribed = false
                        _uiState.update { it.copy(isPushSubscribed = false, isSaving = false, printStatus = app.getString(R.string.status_push_disabled)) }
                    } else {
                        _uiState.update {
                            it.copy(
                                error = resp.error?.displayMessage
                                    ?: app.getString(R.string.error_failed_push_disable),
                                isSaving = false,
                            )
                        }
                    }
                } else {
                    // Subscribe — fetch the real FCM token
                    val token = FirebaseMessaging.getInstance().token.await()
                    // A blank token is never sent to the server.
                    if (token.isBlank()) {
                        _uiState.update {
                            it.copy(
                                error = app.getString(R.string.error_fcm_token),
                                isSaving = false,
                            )
                        }
                        return@launch
                    }
                    val resp = safeApiCallSimple { api.subscribePush(PushSubscribeRequest(fcmToken = token)) }
                    if (resp.success) {
                        // Stored only after the server accepted the token.
                        pushStore.isSubscribed = true
                        _uiState.update { it.copy(isPushSubscribed = true, isSaving = false, printStatus = app.getString(R.string.status_push_enabled)) }
                    } else {
                        _uiState.update {
                            it.copy(
                                error = resp.error?.displayMessage
                                    ?: app.getString(R.string.error_failed_push_enable),
                                isSaving = false,
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        error = app.getString(
                            R.string.error_push_setup_failed, e.message ?: app.getString(R.string.error_unknown),
                        ),
                        isSaving = false,
                    )
                }
            }
        }
    }

    /**
     * Configure the nightly EOD auto-print through [EodAutoPrintScheduler]
     * and confirm via [UiState.printStatus].
     */
    fun setEodAutoPrint(context: Context, enabled: Boolean, time: String) {
        // Schedules with the passed context and then only sets the confirmation; no server call is
        // made.
        EodAutoPrintScheduler.configure(context, enabled, time)
        _uiState.update {
            it.copy(
                printStatus = if (enabled) {
                    app.getString(R.string.status_eod_auto_on, time)
                } else {
                    app.getString(R.string.status_eod_auto_off)
                },
            )
        }
    }
}

/** Suspends until this Play Services [Task] completes and returns its result. */
private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnCompleteListener { task ->
        val e = task.exception
        // The exception is checked first. A cancelled task resumes nothing and cancels the waiting
        // coroutine instead, so the caller sees a cancellation.
        when {
            e != null -> cont.resumeWithException(e)
            task.isCanceled -> cont.cancel()
            else -> cont.resume(task.result)
        }
    }
}
