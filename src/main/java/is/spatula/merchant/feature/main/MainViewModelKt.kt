/*
 * Keeps the main shell's state and runs its background loops. Once the model is built, it polls
 * orders, chats and stale store status, fetches today's stats every minute, probes printers every
 * 30 seconds, and collects live signals, order pushes and a clock tick. Every fetch folds its
 * result into one UiState through copy. The takeover flows (new order, prep reminder, scheduled
 * single or batch, marketplace order and notice) are derived from that state, so changing a field
 * such as acknowledgedOrderIds opens or closes a screen without a further call. Actions
 * acknowledge an order first so its takeover closes at once, then call the server; on failure they
 * remove the id again and report the error. loadStore loads settings, hours and store info and
 * opens the live connection; these loads are not started at init.
 */
@file:JvmName("MainViewModelKt")

package `is`.spatula.merchant.feature.main

import android.app.Application
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import dagger.hilt.android.lifecycle.HiltViewModel
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.auth.DeviceAuthRepository
import `is`.spatula.merchant.core.drivers.DriverTrackingHolder
import `is`.spatula.merchant.core.events.OrderDetailSeed
import `is`.spatula.merchant.core.events.OrderEvents
import `is`.spatula.merchant.core.flags.FeatureFlagsRepository
import `is`.spatula.merchant.core.health.DeviceHealth
import `is`.spatula.merchant.core.locale.StoreLocale
import `is`.spatula.merchant.core.locale.StoreLocaleHolder
import `is`.spatula.merchant.core.network.ApiService
import `is`.spatula.merchant.core.network.LiveUpdatesClient
import `is`.spatula.merchant.core.network.NetworkMonitor
import `is`.spatula.merchant.core.network.PollScheduler
import `is`.spatula.merchant.core.network.isNoConnection
import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.CourierQuoteDto
import `is`.spatula.merchant.core.network.models.MarketplaceOrderDto
import `is`.spatula.merchant.core.network.models.MarketplaceReason
import `is`.spatula.merchant.core.network.models.OperatingHoursDto
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.network.models.PrinterDto
import `is`.spatula.merchant.core.network.models.StoreDto
import `is`.spatula.merchant.core.network.models.SupportCheck
import `is`.spatula.merchant.core.network.models.SupportDevice
import `is`.spatula.merchant.core.network.models.SupportPrinter
import `is`.spatula.merchant.core.network.models.SupportProblem
import `is`.spatula.merchant.core.network.models.SupportReportRequest
import `is`.spatula.merchant.core.network.models.TodayStatsDto
import `is`.spatula.merchant.core.network.models.TodayStatsHourDto
import `is`.spatula.merchant.core.network.models.TodayStatsReasonDto
import `is`.spatula.merchant.core.network.models.UnreadChatDto
import `is`.spatula.merchant.core.network.models.isMarketplaceSource
import `is`.spatula.merchant.core.network.safeApiCallSimple
import `is`.spatula.merchant.core.notifications.PushSubscriptionStore
import `is`.spatula.merchant.core.orders.OrderCache
import `is`.spatula.merchant.core.preferences.AutoPrintDedupStore
import `is`.spatula.merchant.core.preferences.PrepDocketPreferences
import `is`.spatula.merchant.core.preferences.ScheduledAdvanceGuard
import `is`.spatula.merchant.core.printing.EscPosPrinter
import `is`.spatula.merchant.core.printing.MarketplaceTicketPrinter
import `is`.spatula.merchant.core.printing.PrintRetryQueue
import `is`.spatula.merchant.core.printing.PrinterRelocator
import `is`.spatula.merchant.core.printing.PrinterStatusTracker
import `is`.spatula.merchant.core.printing.TemplateRepository
import `is`.spatula.merchant.core.routing.DirectionsRepository
import `is`.spatula.merchant.core.ui.ActionFailures
import `is`.spatula.merchant.core.ui.ProblemCenter
import `is`.spatula.merchant.ui.components.HealthItem
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await

/**
 * Pause before each printer probe in the watch loop in init, so the first probe only runs after
 * one full interval.
 */
private const val PRINTER_WATCH_INTERVAL_MS = 30_000L

/**
 * Age past which the watch loop stops reusing the stored printer list and asks printersCached
 * instead: 10 × 60 × 1000 = 600,000 ms. That is well past the 60-second cache, so an older list is
 * always refetched.
 */
private const val PRINTER_WATCH_LIST_MAX_AGE_MS = 10 * 60 * 1_000L

/**
 * Interval handed to pollScheduler.awaitNextPoll; how long each wait really lasts is decided
 * there.
 */
private const val POLL_INTERVAL_MS = 15_000L

/**
 * The poll loop rereads the store status only when the last successful read is older than this.
 * storeStatusAtMs starts at 0, so the first pass always fetches.
 */
private const val STORE_STATUS_STALE_MS = 90_000L

/**
 * How long printersCached reuses its list before asking the server again.
 */
private const val PRINTERS_CACHE_MS = 60_000L

/**
 * Period of the stats loop in init; loadStore also fetches stats once right after the store info.
 */
private const val STATS_INTERVAL_MS = 60_000L

private const val TEST_ORDER_ID = "test-order"

internal val RECENT_ORDER_WINDOW: Duration = Duration.ofMinutes(5)

/**
 * Fallback presets per service, in minutes. Each is already sorted, distinct and within 1..180, so
 * a fallback obeys the same rules as filtered server values.
 */
internal val DEFAULT_PICKUP_PRESETS = listOf(5, 10, 30)

internal val DEFAULT_DELIVERY_PRESETS = listOf(20, 40, 60)

internal val DEFAULT_DINE_IN_PRESETS = listOf(5, 10, 20)

// Keeps distinct presets between 1 and 180 minutes, sorted; uses the fallback when none remain.
internal fun List<Int>?.orPresetFallback(fallback: List<Int>): List<Int> =
    this
        ?.filter { it in 1..180 }
        ?.distinct()
        ?.sorted()
        ?.takeIf(List<Int>::isNotEmpty)
        ?: fallback

/**
 * Service keys for the enabled services, always in the order pickup, delivery, dine_in; empty when
 * all three are off. The keys are the same strings that prepPresetsFor and defaultPrepTimeFor
 * test.
 */
internal val MainViewModel.UiState.enabledServices: Set<String>
    get() = buildSet {
        if (pickupEnabled) add("pickup")
        if (deliveryEnabled) add("delivery")
        if (dineInEnabled) add("dine_in")
    }

/** Statuses the main shell watches: pending orders to take over, confirmed ones to remind about. */
private const val WATCHED_STATUSES = "pending,confirmed"

/**
 * The main shell's state: the store's status and settings, the orders that take over the screen
 * (new, scheduled, marketplace, prep reminders), chats, today's stats, help and courier payment.
 * Each step's request lives in its own piece file as an extension on this class.
 */
@HiltViewModel
class MainViewModel @Inject constructor(
    internal val app: Application,
    internal val api: ApiService,
    internal val deviceAuth: DeviceAuthRepository,
    internal val escPosPrinter: EscPosPrinter,
    internal val orderEvents: OrderEvents,
    private val orderDetailSeed: OrderDetailSeed,
    private val pushStore: PushSubscriptionStore,
    internal val printRetryQueue: PrintRetryQueue,
    private val storeLocaleHolder: StoreLocaleHolder,
    private val driverTrackingHolder: DriverTrackingHolder,
    internal val templateRepository: TemplateRepository,
    private val prepDocketPrefs: PrepDocketPreferences,
    private val liveUpdates: LiveUpdatesClient,
    internal val pollScheduler: PollScheduler,
    private val autoPrintDedup: AutoPrintDedupStore,
    private val scheduledAdvanceGuard: ScheduledAdvanceGuard,
    internal val directionsRepository: DirectionsRepository,
    internal val orderCache: OrderCache,
    internal val printerStatusTracker: PrinterStatusTracker,
    internal val actionFailures: ActionFailures,
    internal val marketplaceTicketPrinter: MarketplaceTicketPrinter,
    internal val problemCenter: ProblemCenter,
    internal val deviceHealth: DeviceHealth,
    internal val networkMonitor: NetworkMonitor,
    private val featureFlags: FeatureFlagsRepository,
    private val printerRelocator: PrinterRelocator,
) : ViewModel() {

    /**
     * A single immutable snapshot behind uiState; every change goes through _uiState.update with
     * copy. update retries on a concurrent change, so writes from the loops and from actions do
     * not overwrite each other's fields. The defaults hold until the fetches succeed: open,
     * accepting, pickup on and the other services off.
     */
    data class UiState(
        val storeName: String = "",
        val isAcceptingOrders: Boolean = true,
        val isCurrentlyOpen: Boolean = true,
        val isPaused: Boolean = false,
        val pauseUntil: String? = null,
        val closedUntilOpening: Boolean = false,
        val isUpdating: Boolean = false,
        val pickupEnabled: Boolean = true,
        val deliveryEnabled: Boolean = false,
        val dineInEnabled: Boolean = false,
        val hours: List<OperatingHoursDto> = emptyList(),
        /** Pending and confirmed orders from the last fetch, the source of every order takeover. */
        val pendingOrders: List<OrderDto> = emptyList(),
        val marketplaceOrders: List<MarketplaceOrderDto> = emptyList(),
        val acknowledgedOrderIds: Set<String> = emptySet(),
        /** Scheduled orders that arrived while the store was open: shown one by one, not batched. */
        val scheduledOpenArrivalIds: Set<String> = emptySet(),
        val skippedPrepReminderIds: Set<String> = emptySet(),
        val newOrderCount: Int = 0,
        val unreadChats: List<UnreadChatDto> = emptyList(),
        val dismissedChatOrderIds: Set<String> = emptySet(),
        val newChatMessageIds: Set<String> = emptySet(),
        val notificationSound: String = "chime",
        val notificationVolume: Int = 70,
        val todayStats: TodayStatsDto? = null,
        val storeLat: Double? = null,
        val storeLng: Double? = null,
        val autoAcceptPickup: Boolean = false,
        val autoAcceptDelivery: Boolean = false,
        val autoAcceptDineIn: Boolean = false,
        val autoAcceptTimeoutSeconds: Int = 0,
        val courierDefaultPrepTime: Int? = null,
        val defaultPickupPrepTime: Int = 20,
        val defaultDeliveryPrepTime: Int = 30,
        val defaultDineInPrepTime: Int = 20,
        val courierPrepPerItemMinutes: Int? = null,
        val pickupPrepPresets: List<Int> = DEFAULT_PICKUP_PRESETS,
        val deliveryPrepPresets: List<Int> = DEFAULT_DELIVERY_PRESETS,
        val dineInPrepPresets: List<Int> = DEFAULT_DINE_IN_PRESETS,
        val courierDispatchBufferMinutes: Int? = null,
        val courierTimedAllocationEnabled: Boolean? = null,
        val busyChipMinutes: Int? = null,
        val busyExtraMinutes: Int = 0,
    ) {
        // Any type other than delivery or dine_in, including an unknown one, gets the pickup
        // presets.
        fun prepPresetsFor(orderType: String): List<Int> = when (orderType) {
            "delivery" -> deliveryPrepPresets
            "dine_in" -> dineInPrepPresets
            else -> pickupPrepPresets
        }

        // Uses the same fallback as prepPresetsFor: an unrecognised type gets the pickup default,
        // which is 20 minutes until settings load.
        fun defaultPrepTimeFor(orderType: String): Int = when (orderType) {
            "delivery" -> defaultDeliveryPrepTime
            "dine_in" -> defaultDineInPrepTime
            else -> defaultPickupPrepTime
        }
    }

    /**
     * The printer list for app info: Loading while loadAppInfo waits, Failed when the fetch
     * returned no data, and Loaded with one row per printer.
     */
    sealed interface AppInfoPrinters {
        data object Loading : AppInfoPrinters
        data object Failed : AppInfoPrinters
        data class Loaded(val rows: List<PrinterRow>) : AppInfoPrinters
    }

    /**
     * One printer as app info shows it. address is null when the stored address is blank, and
     * waiting is the size of the tracker's waiting list, 0 when the printer is not down.
     */
    data class PrinterRow(
        val name: String,
        val address: String?,
        val kind: PrinterKind,
        val state: PrinterState,
        val waiting: Int,
    )

    /**
     * Set from connectionType in printerRow; any type other than the three recognised ones counts
     * as WIFI.
     */
    enum class PrinterKind { WIFI, BLUETOOTH, USB, BUILT_IN }

    /**
     * In printerRow an inactive printer is SWITCHED_OFF even when the tracker also lists it as
     * down.
     */
    enum class PrinterState { OK, NOT_PRINTING, SWITCHED_OFF }

    /**
     * Progress of sendHelp: Idle before sending and again after resetHelp. Failed records whether
     * the error was a missing connection.
     */
    sealed interface HelpState {
        data object Idle : HelpState
        data object Sending : HelpState
        data class Sent(val reference: String) : HelpState
        data class Failed(val noConnection: Boolean) : HelpState
    }

    /**
     * Holds a failed marketplace accept; acceptMarketplaceTakeover clears it before each new
     * attempt.
     */
    data class MarketplaceTakeoverFailure(val orderId: String, val message: String, val prepMinutes: Int?)

    /** A marketplace order the platform settled without the merchant: auto-accepted or cancelled. */
    data class MarketplaceNotice(val order: MarketplaceOrderDto, val cancelled: Boolean)

    /** The hybrid courier accept: quote, payment in progress, and Stripe's card step when needed. */
    data class UberPayment(
        val orderId: String,
        val quote: CourierQuoteDto? = null,
        val loadingQuote: Boolean = false,
        val paying: Boolean = false,
        val error: String? = null,
        val cardAction: CardAction? = null,
    )

    /**
     * Values handed to the card step; built only when a publishable key was fetched and the
     * escalation returned a client secret.
     */
    data class CardAction(val publishableKey: String, val clientSecret: String)

    /**
     * Starts with the stored store name so the header has a name before store info loads; a
     * missing name becomes empty.
     */
    internal val _uiState = MutableStateFlow(UiState(storeName = deviceAuth.storeName.orEmpty()))
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * The tracker's map of printers that are down, by id. printerRow reads its value when a row is
     * built, so app-info rows do not update on their own.
     */
    val printersDown: StateFlow<Map<String, PrinterStatusTracker.Trouble>> = printerStatusTracker.down

    /**
     * With no collector, a message is not kept at all. With a slow collector, up to eight messages
     * wait; beyond that tryEmit returns false and the message is lost.
     */
    private val _actionErrors = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /** Messages for the shell's snackbar. */
    val actionErrors: SharedFlow<String> = _actionErrors.asSharedFlow()

    /** Wall clock, ticked by [MarketplaceExpiryTicker], for takeovers that come due or expire. */
    private val now = MutableStateFlow(System.currentTimeMillis())

    /**
     * Non-null only while a courier accept is loading, paying, or showing its error or card step.
     * orderId ties it to one takeover order.
     */
    private val _uberPayment = MutableStateFlow<UberPayment?>(null)
    val uberPayment: StateFlow<UberPayment?> = _uberPayment.asStateFlow()

    /**
     * The oldest new order to take over. An order with its courier step open (quote, payment, card
     * step or its error) keeps its takeover once accepted, until that step ends.
     */
    val takeoverOrder: StateFlow<OrderDto?> = combine(_uiState, _uberPayment) { s, uber ->
        s.pendingOrders
            .filter {
                (it.status == "pending" && it.id !in s.acknowledgedOrderIds || it.id == uber?.orderId) &&
                    !it.isScheduled && !isMarketplaceSource(it.source)
            }
            .minByOrNull { it.createdAt }
    }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Full detail of the takeover order. confirmTakeover and acknowledgeOrder use it only when its
     * id matches the order being handled.
     */
    internal val _takeoverOrderFull = MutableStateFlow<OrderDto?>(null)
    val takeoverOrderFull: StateFlow<OrderDto?> = _takeoverOrderFull.asStateFlow()

    /**
     * ETA for the takeover order; init hands every new _takeoverOrderFull value to
     * TakeoverEtaCollector.
     */
    internal val _takeoverEtaMinutes = MutableStateFlow<Int?>(null)
    val takeoverEtaMinutes: StateFlow<Int?> = _takeoverEtaMinutes.asStateFlow()

    /** A confirmed scheduled order whose prep should start now (scheduled time minus its prep time). */
    val prepReminderOrder: StateFlow<OrderDto?> = combine(_uiState, now) { s, nowMs ->
        s.pendingOrders.firstOrNull { o ->
            o.isScheduled && o.status == "confirmed" && o.id !in s.skippedPrepReminderIds &&
                !scheduledAdvanceGuard.isTripped(o.id) &&
                parseInstant(o.scheduledFor)?.let { it.toEpochMilli() - (o.prepTimeMinutes ?: s.defaultPrepTimeFor(o.orderType)) * 60_000L <= nowMs } == true
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * One open-time scheduled arrival at a time; null while the store is closed.
     */
    val scheduledIndividualOrder: StateFlow<OrderDto?> =
        OldestScheduledOrderFlow(_uiState, this).stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Older scheduled orders waiting for accept, released only while the store is open and
     * accepting.
     */
    val scheduledBatchOrders: StateFlow<List<OrderDto>> =
        ScheduledBatchFlow(_uiState, this).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * The first pending, unacknowledged marketplace order that has not expired; a missing or
     * unparsable expiresAt counts as not expired. The now tick removes an expired order without a
     * refetch.
     */
    val marketplaceTakeoverOrder: StateFlow<MarketplaceOrderDto?> = combine(_uiState, now) { s, nowMs ->
        s.marketplaceOrders.firstOrNull { o ->
            o.status == "pending" && o.id !in s.acknowledgedOrderIds &&
                (parseInstant(o.expiresAt)?.let { it.toEpochMilli() > nowMs } ?: true)
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    internal val _marketplaceTakeoverFailure = MutableStateFlow<MarketplaceTakeoverFailure?>(null)
    val marketplaceTakeoverFailure: StateFlow<MarketplaceTakeoverFailure?> = _marketplaceTakeoverFailure.asStateFlow()

    /**
     * Ids of notices the merchant closed, held only in memory for the life of this model.
     */
    private val dismissedNotices = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Only the first notice is exposed; dismissing it lets the next one show.
     */
    val marketplaceNotice: StateFlow<MarketplaceNotice?> = FirstNoticeFlow(
        combine(_uiState, dismissedNotices) { s, dismissed ->
            s.marketplaceOrders.mapNotNull { o ->
                val cancelled = o.platformCancelledAt != null
                // An order becomes a notice when the platform cancelled it or auto-accepted it.
                // When both are set, cancellation wins and the notice shows as cancelled.
                if (o.id in dismissed || (!cancelled && o.autoAcceptedAt == null)) null else MarketplaceNotice(o, cancelled)
            }
        },
    ).stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _appInfoPrinters = MutableStateFlow<AppInfoPrinters>(AppInfoPrinters.Loading)
    val appInfoPrinters: StateFlow<AppInfoPrinters> = _appInfoPrinters.asStateFlow()

    private val _helpState = MutableStateFlow<HelpState>(HelpState.Idle)
    val helpState: StateFlow<HelpState> = _helpState.asStateFlow()

    /** Extra minutes to offer as busy mode after a slow accept; null when no offer is open. */
    private val _busyOffer = MutableStateFlow<Int?>(null)
    val busyOffer: StateFlow<Int?> = _busyOffer.asStateFlow()

    /** Order ids named by a push, looked up directly until the order list carries them. */
    internal val pushedNewOrderIds = mutableSetOf<String>()

    /**
     * Serialises fetchPendingOrders, so the poll loop and an action's refetch cannot interleave
     * between reading known ids and writing the new list.
     */
    private val fetchLock = Mutex()
    /**
     * False until the first successful order list; that first load marks no scheduled arrivals and
     * opens no printer links.
     */
    private var ordersLoaded = false
    /**
     * Set only by fetchStoreStatus, and only when the response carries data.
     */
    private var storeStatusAtMs = 0L
    /**
     * The last printer list and the time it was fetched. printersCached, the watch loop and
     * onUsbPrinterAttached share them; onUsbPrinterAttached zeroes the time to force a refetch.
     */
    private var printers: List<PrinterDto> = emptyList()
    private var printersAtMs = 0L

    /**
     * Every loop runs in viewModelScope, so all of them stop when the model is cleared. They start
     * as soon as the model is built, without waiting for loadStore.
     */
    init {
        viewModelScope.launch { liveUpdates.signals.collect(LiveUpdatesCollector(this@MainViewModel)) }
        viewModelScope.launch { orderEvents.events.collect(NewOrderPushCollector(this@MainViewModel)) }
        // Only a change of takeover id reaches takeoverOrderCollector; new data for the same order
        // does not call it again.
        viewModelScope.launch { takeoverOrder.map { it?.id }.distinctUntilChanged().collect { takeoverOrderCollector(it) } }
        viewModelScope.launch { _takeoverOrderFull.collect { TakeoverEtaCollector(this@MainViewModel)(it) } }
        viewModelScope.launch {
            while (true) {
                // The delay comes first, so this loop's first fetch comes a minute in; loadStore
                // fetches stats once at the start.
                delay(STATS_INTERVAL_MS)
                fetchTodayStats()
            }
        }
        // Each tick refreshes now, which re-evaluates prepReminderOrder and
        // marketplaceTakeoverOrder.
        viewModelScope.launch { MarketplaceExpiryTicker()().collect { now.value = System.currentTimeMillis() } }
        // The poll: orders every interval the scheduler gives (a nudge or live signal comes sooner),
        // the store's status once it is older than STORE_STATUS_STALE_MS.
        viewModelScope.launch {
            while (true) {
                if (System.currentTimeMillis() - storeStatusAtMs > STORE_STATUS_STALE_MS) fetchStoreStatus()
                // Orders are fetched before chats on every pass, and both run every pass whatever
                // the store status does.
                fetchPendingOrders()
                fetchUnreadChats()
                pollScheduler.awaitNextPoll(POLL_INTERVAL_MS)
            }
        }
        // The printer watch: probes the known printers (the list is refetched once it is ten
        // minutes old) and marks the ones that stopped answering down.
        viewModelScope.launch {
            while (true) {
                delay(PRINTER_WATCH_INTERVAL_MS)
                // Within ten minutes of the last fetch, the stored list is probed as it is, even
                // when empty. An older list goes through printersCached, which keeps the old list
                // if the refetch fails.
                val list = if (System.currentTimeMillis() - printersAtMs < PRINTER_WATCH_LIST_MAX_AGE_MS) printers else printersCached()
                printerRelocator.watchOnce(list)
            }
        }
    }

    /**
     * Loads the store once the device is paired and staff are in (the main destination opens): its
     * settings, hours, store info (locale, time zone and currency applied and saved) and today's
     * stats; refreshes the feature flags and opens the live connection. Before pairing there is no
     * token for these calls, so the model, made while pairing shows, does not load them at init.
     */
    fun loadStore() {
        // The three loads run as separate coroutines, so a slow or failing call does not hold up
        // the others.
        viewModelScope.launch { LoadSettingsSettingsDeferred(this@MainViewModel)(this) }
        viewModelScope.launch { LoadSettingsHoursDeferred(this@MainViewModel)(this) }
        viewModelScope.launch {
            // Only a successful read applies and saves the locale, zone and currency; a blank name
            // keeps the current one.
            LoadSettingsStoreInfoDeferred(this@MainViewModel)(this).onSuccess { info ->
                storeLocaleHolder.update(StoreLocale.fromApi(info.locale, info.timezone, info.currency))
                deviceAuth.saveStoreLocale(info.locale, info.timezone, info.currency)
                if (info.name.isNotBlank()) _uiState.update { it.copy(storeName = info.name) }
            }
            // After the store info: today runs in the store's time zone.
            fetchTodayStats()
        }
        // The flags refresh and the live connection start right away, without waiting for the
        // loads above.
        featureFlags.refreshNow()
        liveUpdates.connect()
    }

    // ---- Store status ----

    fun resumeStore() = updateStore { resumeStoreRequest().also { if (it.success) setClosedUntilOpening(false) } }

    /**
     * A null reason is sent as an empty string; a null services list is passed on as it is.
     * Success clears closedUntilOpening.
     */
    fun pauseStore(pauseUntilIso: String?, reason: String?, services: List<String>?) =
        updateStore { pauseStoreRequest(pauseUntilIso, reason.orEmpty(), services).also { if (it.success) setClosedUntilOpening(false) } }

    /** Closes the store until [reopenAtIso] (the next opening or a picked day), or until opened by hand. */
    fun closeStore(reopenAtIso: String?) =
        updateStore { closeStoreResult(reopenAtIso).also { if (it.success) setClosedUntilOpening(reopenAtIso != null) } }

    private fun setClosedUntilOpening(value: Boolean) = _uiState.update { it.copy(closedUntilOpening = value) }

    /**
     * Runs one store change with isUpdating set for the whole call. On success the store status is
     * reread; otherwise the error goes to actionFailures with the generic store message. Each
     * caller's success step runs inside request, so closedUntilOpening is set before that reread.
     */
    private fun updateStore(request: suspend () -> ApiResponse<StoreDto>) {
        viewModelScope.launch {
            _uiState.update { it.copy(isUpdating = true) }
            val resp = safeApiCallSimple { request() }
            if (resp.success) fetchStoreStatus() else actionFailures.report(resp.error, app.getString(R.string.main_error_store_update), null)
            _uiState.update { it.copy(isUpdating = false) }
        }
    }

    /**
     * Every response, failed ones too, is recorded with the scheduler. Only data updates the state
     * and storeStatusAtMs, so after a failure the next poll pass tries again.
     */
    private suspend fun fetchStoreStatus() {
        val resp = safeApiCallSimple { api.getStoreStatus() }
        pollScheduler.record(resp)
        val st = resp.data ?: return
        storeStatusAtMs = System.currentTimeMillis()
        pollScheduler.recordStoreOpen(st.isCurrentlyOpen)
        driverTrackingHolder.update(st.driverTrackingEnabled, st.latitude, st.longitude)
        // isPaused means not accepting and with an end time. closedUntilOpening survives only
        // while the store still does not accept orders. busyChipMinutes is null unless it is
        // positive, and busyExtraMinutes counts only while busy mode is on: busy mode off with 15
        // extra minutes stores 0.
        _uiState.update {
            it.copy(
                isAcceptingOrders = st.isAcceptingOrders,
                isCurrentlyOpen = st.isCurrentlyOpen,
                isPaused = !st.isAcceptingOrders && st.pauseUntil != null,
                pauseUntil = st.pauseUntil,
                closedUntilOpening = it.closedUntilOpening && !st.isAcceptingOrders,
                storeLat = st.latitude,
                storeLng = st.longitude,
                busyChipMinutes = st.busySuggestedMinutes.takeIf { m -> m > 0 },
                busyExtraMinutes = if (st.busyModeEnabled) st.busyExtraMinutes else 0,
            )
        }
    }

    /** Reads the store's settings: services, prep times and presets, auto-accept, sound, courier. */
    internal suspend fun fetchSettings() {
        // A failed read keeps every field. Within the copy, a null sound or volume keeps the
        // current value and a null timeout becomes 0.
        val st = safeApiCallSimple { api.getSettings() }.data ?: return
        _uiState.update {
            it.copy(
                pickupEnabled = st.pickupEnabled,
                deliveryEnabled = st.deliveryEnabled,
                dineInEnabled = st.dineInEnabled,
                defaultPickupPrepTime = st.getDefaultPickupPrepTime(),
                defaultDeliveryPrepTime = st.getDefaultDeliveryPrepTime(),
                defaultDineInPrepTime = st.getDefaultDineInPrepTime(),
                pickupPrepPresets = st.pickupPrepPresets.orPresetFallback(DEFAULT_PICKUP_PRESETS),
                deliveryPrepPresets = st.deliveryPrepPresets.orPresetFallback(DEFAULT_DELIVERY_PRESETS),
                dineInPrepPresets = st.dineInPrepPresets.orPresetFallback(DEFAULT_DINE_IN_PRESETS),
                autoAcceptPickup = st.autoAcceptPickup,
                autoAcceptDelivery = st.autoAcceptDelivery,
                autoAcceptDineIn = st.autoAcceptDineIn,
                autoAcceptTimeoutSeconds = st.autoAcceptTimeoutSeconds ?: 0,
                notificationSound = st.notificationSound ?: it.notificationSound,
                notificationVolume = st.notificationVolume ?: it.notificationVolume,
                courierDefaultPrepTime = st.courierDefaultPrepTime,
                courierPrepPerItemMinutes = st.courierPrepPerItemMinutes,
                courierDispatchBufferMinutes = st.courierDispatchBufferMinutes,
                courierTimedAllocationEnabled = st.courierTimedAllocationEnabled,
            )
        }
    }

    /**
     * On failure returns the hours already held, so callers always get a list.
     */
    internal suspend fun fetchHours(): List<OperatingHoursDto> {
        val hours = safeApiCallSimple { api.getHours() }.data ?: return _uiState.value.hours
        _uiState.update { it.copy(hours = hours) }
        return hours
    }

    // ---- Orders ----

    /**
     * Reloads the watched orders (plus any pushed order the list does not carry yet) and the
     * marketplace orders. A scheduled order first seen while the store is open is an open-time
     * arrival; those found on the first load or while closed wait for the batch.
     */
    internal suspend fun fetchPendingOrders() = fetchLock.withLock {
        // Pushed ids are handled only when this list arrives; otherwise they wait for a later
        // call.
        val resp = safeApiCallSimple { api.getOrders(status = WATCHED_STATUSES) }
        pollScheduler.record(resp)
        val listed = resp.data
        if (listed != null) {
            // Each pushed id missing from the list is fetched on its own and kept only while still
            // pending; a failed lookup drops it.
            val pushed = pushedNewOrderIds.filter { id -> listed.none { it.id == id } }
                .mapNotNull { id -> safeApiCallSimple { api.getOrder(id) }.data?.takeIf { it.status == "pending" } }
            // The set is cleared whether or not the lookups worked, so a pushed id is looked up
            // only once unless it is added again.
            pushedNewOrderIds.clear()
            val orders = listed + pushed
            // Ids held before this fetch; any id not in this set is new.
            val known = _uiState.value.pendingOrders.mapTo(HashSet()) { it.id }
            // Example: the store is open and the list held A; the fetch returns A and a scheduled
            // B, so B is an arrival and later shows alone. On the first load or while closed, B is
            // not marked and goes to the batch.
            val arrivals = orders.filter { it.isScheduled && it.id !in known }.map { it.id }
            // newOrderCount counts every pending unscheduled order, including marketplace and
            // acknowledged ones. Arrival ids are only ever added here, never removed.
            _uiState.update { s ->
                s.copy(
                    pendingOrders = orders,
                    newOrderCount = orders.count { it.status == "pending" && !it.isScheduled },
                    scheduledOpenArrivalIds = if (ordersLoaded && s.isCurrentlyOpen) s.scheduledOpenArrivalIds + arrivals else s.scheduledOpenArrivalIds,
                )
            }
            // New orders will print soon: open the printer links now.
            if (ordersLoaded && orders.any { it.id !in known }) viewModelScope.launch { fetchPendingOrdersPrewarm() }
            ordersLoaded = true
        }
        // Marketplace orders are reloaded on every call, even when the order list failed, and
        // still under the lock.
        fetchMarketplacePending()
    }

    /**
     * A failed read keeps the last list.
     */
    internal suspend fun fetchMarketplacePending() {
        val orders = safeApiCallSimple { api.getMarketplaceOrders() }.data ?: return
        _uiState.update { it.copy(marketplaceOrders = orders) }
    }

    /**
     * Scheduled orders still waiting for the merchant's accept: pending, not yet acknowledged, and
     * not from a marketplace (those have their own takeover).
     */
    internal fun scheduledAckCandidates(state: UiState): List<OrderDto> =
        state.pendingOrders.filter {
            it.isScheduled && it.status == "pending" && it.id !in state.acknowledgedOrderIds && !isMarketplaceSource(it.source)
        }

    /**
     * Today starts at local midnight in the store's zone. A stored zone id that is missing or
     * invalid falls back to the device zone.
     */
    private suspend fun fetchTodayStats() {
        val zone = runCatching { ZoneId.of(deviceAuth.timezone) }.getOrDefault(ZoneId.systemDefault())
        val orders = safeApiCallSimple { FetchTodayStatsResponse(this, LocalDate.now(zone).atStartOfDay(zone).toInstant())() }.data ?: return
        // Test orders are left out. Cancelled and rejected orders feed only the cancellation
        // counts; the rest feed count, revenue, active and the hour buckets.
        val (cancelled, kept) = orders.filterNot { it.isTest }.partition { it.status == "cancelled" || it.status == "rejected" }
        val hourAgo = Instant.now().minus(Duration.ofHours(1))
        // Example: kept orders created at 09:10 and 09:50 with totals 1200 and 800 give one byHour
        // entry for hour 9, with count 2 and 2000. An unparsable createdAt goes into hour 0 and
        // never counts toward the last hour. Orders without a reason share one group.
        _uiState.update {
            it.copy(
                todayStats = TodayStatsDto(
                    count = kept.size,
                    revenueCents = kept.sumOf { o -> o.total },
                    active = kept.count { o -> o.status != "completed" },
                    cancelled = cancelled.size,
                    cancellationReasons = cancelled.groupingBy { o -> o.cancellationReason ?: "" }.eachCount()
                        .map { (reason, n) -> TodayStatsReasonDto(reason, n) },
                    lastHourCount = kept.count { o -> parseInstant(o.createdAt)?.isAfter(hourAgo) == true },
                    byHour = kept.groupBy { o -> parseInstant(o.createdAt)?.atZone(zone)?.hour ?: 0 }.toSortedMap()
                        .map { (hour, os) -> TodayStatsHourDto(hour, os.size, os.sumOf { o -> o.total }) },
                    timezone = zone.id,
                ),
            )
        }
    }

    /**
     * Refetches only when the list is more than a minute old. A failed fetch keeps both the old
     * list and its old time, so the next call tries again.
     */
    internal suspend fun printersCached(): List<PrinterDto> {
        if (System.currentTimeMillis() - printersAtMs > PRINTERS_CACHE_MS) {
            safeApiCallSimple { fetchPrinters() }.data?.let {
                printers = it
                printersAtMs = System.currentTimeMillis()
            }
        }
        return printers
    }

    /**
     * Prints [orderId] on the auto-print printers: prep dockets where a printer makes them, the
     * customer receipt when [customerCopy]. Without [force] an order already printed is skipped.
     * A receipt that fails goes to the retry queue; an order that can't be loaded gives its claim back.
     */
    internal suspend fun printForOrder(orderId: String, customerCopy: Boolean, force: Boolean, order: OrderDto? = null) {
        // The claim is taken even when the print is forced, so a forced print also blocks a later
        // unforced one. Only a failed load releases the claim, and only when this call took it.
        val claimed = autoPrintDedup.claim("order:$orderId")
        if (!claimed && !force) return
        // A passed order is used only when it has items; otherwise the cache or server copy is
        // loaded.
        val full = order?.takeIf { it.items.isNotEmpty() } ?: loadFullOrder(orderId)
            ?: return run { if (claimed) autoPrintDedup.release("order:$orderId") }
        // For each active auto-print printer: PREP_ONLY prints only dockets, and OFF prints only
        // the receipt (when customerCopy and printReceipt are both true). Any other mode prints
        // both. A failed docket is not retried; only a failed receipt is queued.
        for (printer in printersCached().filter { it.isActive && it.autoPrint }) {
            val mode = prepDocketPrefs.modeFor(printer.id)
            if (mode != PrepDocketPreferences.Mode.OFF) escPosPrinter.printPrepDockets(printer, full)
            if (customerCopy && printer.printReceipt && mode != PrepDocketPreferences.Mode.PREP_ONLY &&
                escPosPrinter.printReceipt(printer, full).isFailure
            ) {
                printRetryQueue.enqueue(printer, full)
            }
        }
    }

    internal fun emitActionError(message: String) {
        _actionErrors.tryEmit(message)
    }

    /**
     * Adding ids hides their takeovers at once; callers remove the ids again when the server
     * refuses.
     */
    private fun acknowledge(vararg ids: String) = _uiState.update { it.copy(acknowledgedOrderIds = it.acknowledgedOrderIds + ids) }

    /** Marks the order handled, so its takeover closes; its detail opens from what is known here. */
    fun acknowledgeOrder(orderId: String) {
        // The seed is the full takeover order when its id matches, else the list entry; an id
        // found in neither seeds nothing.
        acknowledge(orderId)
        (_takeoverOrderFull.value?.takeIf { it.id == orderId } ?: _uiState.value.pendingOrders.find { it.id == orderId })
            ?.let(orderDetailSeed::put)
    }

    fun acceptTakeoverOrder(orderId: String, prepTimeMinutes: Int) {
        viewModelScope.launch { confirmTakeover(orderId, prepTimeMinutes) }
    }

    /** Confirms with the prep time and prints; a failure reopens the takeover. */
    private suspend fun confirmTakeover(orderId: String, prepTimeMinutes: Int): Boolean {
        // Acknowledged before the call so the screen closes at once; a failure removes the id so
        // the takeover returns with an error message.
        acknowledge(orderId)
        val resp = safeApiCallSimple { confirmTakeoverRequest(orderId, prepTimeMinutes) }
        if (resp.success) {
            orderEvents.postAccepted(orderId)
            // Prints with the order the server returned, else the held full order, else an order
            // carrying only the id.
            printTakeoverOrder(orderId, resp.data ?: _takeoverOrderFull.value?.takeIf { it.id == orderId } ?: OrderDto(id = orderId))
        } else {
            _uiState.update { it.copy(acknowledgedOrderIds = it.acknowledgedOrderIds - orderId) }
            emitActionError(resp.error?.displayMessage ?: app.getString(R.string.error_accept_failed))
        }
        // The refetch runs on both outcomes. The return value lets callers continue to dispatch or
        // courier booking only after a confirmed accept.
        fetchPendingOrders()
        return resp.success
    }

    fun acceptTakeoverOrderAndDispatch(orderId: String, prepTimeMinutes: Int) {
        viewModelScope.launch {
            if (!confirmTakeover(orderId, prepTimeMinutes)) return@launch
            val resp = safeApiCallSimple { dispatchTakeoverOrderRequest(orderId) }
            // A failed dispatch is reported, but the order stays accepted.
            if (!resp.success) actionFailures.report(resp.error, app.getString(R.string.main_error_dispatch), null)
        }
    }

    fun rejectTakeoverOrder(orderId: String, reason: String) {
        viewModelScope.launch {
            acknowledge(orderId)
            val resp = safeApiCallSimple { cancelTakeoverRequest(orderId, reason) }
            if (!resp.success) {
                _uiState.update { it.copy(acknowledgedOrderIds = it.acknowledgedOrderIds - orderId) }
                actionFailures.report(resp.error, app.getString(R.string.main_error_reject), null)
            }
            fetchPendingOrders()
        }
    }

    /** Offers busy mode when the merchant gave an order more time than the usual prep. */
    fun offerBusyAfterAccept(orderType: String, prepTimeMinutes: Int) {
        // Example: a delivery default of 30 and an accept at 45 offer 15 extra minutes. There is
        // no offer when the time is not above the default or when busy mode already adds minutes.
        val extra = prepTimeMinutes - _uiState.value.defaultPrepTimeFor(orderType)
        if (extra > 0 && _uiState.value.busyExtraMinutes == 0) _busyOffer.value = extra
    }

    fun setBusy(extraMinutes: Int) {
        // The offer closes before the call, whatever its outcome.
        _busyOffer.value = null
        viewModelScope.launch {
            val resp = safeApiCallSimple { setBusyResult(extraMinutes) }
            if (resp.success) fetchStoreStatus() else actionFailures.report(resp.error, app.getString(R.string.main_error_store_update), null)
        }
    }

    fun dismissBusyOffer() {
        _busyOffer.value = null
    }

    // ---- Scheduled orders and prep reminders ----

    fun acceptScheduledOrder(orderId: String) {
        // The status is read before acknowledging; an order no longer listed is treated as
        // pending.
        val status = _uiState.value.pendingOrders.find { it.id == orderId }?.status ?: "pending"
        acknowledge(orderId)
        viewModelScope.launch { runAcceptScheduledOrder(status, orderId) }
    }

    fun acceptAllScheduled(orderIds: List<String>) {
        // All given ids are acknowledged, but only those still pending are passed on to be
        // accepted.
        val pending = _uiState.value.pendingOrders.filter { it.id in orderIds && it.status == "pending" }.map { it.id }
        acknowledge(*orderIds.toTypedArray())
        viewModelScope.launch { acceptAllScheduledBatch(pending, orderIds) }
    }

    fun rejectScheduledOrder(orderId: String, reason: String) = rejectAllScheduled(listOf(orderId), reason)

    fun rejectAllScheduled(orderIds: List<String>, reason: String) {
        acknowledge(*orderIds.toTypedArray())
        viewModelScope.launch {
            // Only the failed ids are un-acknowledged; the others stay hidden, even before the
            // refetch.
            val failed = failedScheduledIds(orderIds, reason)
            if (failed.isNotEmpty()) {
                _uiState.update { it.copy(acknowledgedOrderIds = it.acknowledgedOrderIds - failed.toSet()) }
                emitActionError(app.getString(R.string.main_error_reject))
            }
            fetchPendingOrders()
        }
    }

    /** The full order for a takeover's preview: the cache first, else the server. */
    suspend fun loadFullOrder(orderId: String): OrderDto? =
        orderCache.full(orderId) ?: safeApiCallSimple { fetchFullOrder(orderId) }.data?.also(orderCache::putFull)

    /** Moves a due scheduled order to preparing; an order the server keeps refusing stops being offered. */
    fun startPreparingScheduledOrder(orderId: String) {
        viewModelScope.launch {
            val resp = safeApiCallSimple { startPreparingScheduledOrderResult(orderId) }
            if (resp.success) {
                // Success clears the strikes and a failure adds one; once the guard trips,
                // prepReminderOrder stops offering the order.
                scheduledAdvanceGuard.clear(orderId)
                resp.data?.let { orderEvents.postStatusChanged(orderId, it.status) }
            } else {
                scheduledAdvanceGuard.strike(orderId)
                actionFailures.report(resp.error, app.getString(R.string.main_error_start_preparing), null)
            }
            fetchPendingOrders()
        }
    }

    fun reprintPrepDocket(orderId: String) {
        viewModelScope.launch {
            val order = loadFullOrder(orderId) ?: return@launch
            // Uses every active printer whose docket mode is not OFF, auto-print or not. The error
            // shows only when no print succeeded, which includes having no such printer.
            val prepPrinters = printersCached().filter { it.isActive && prepDocketPrefs.modeFor(it.id) != PrepDocketPreferences.Mode.OFF }
            if (prepPrinters.map { escPosPrinter.printPrepDockets(it, order) }.none { it.isSuccess }) {
                emitActionError(app.getString(R.string.main_error_prep_reprint))
            }
        }
    }

    /**
     * Skipped ids stay for the life of this model, so the order is not offered as a reminder
     * again.
     */
    fun skipPrepReminder(orderId: String) = _uiState.update { it.copy(skippedPrepReminderIds = it.skippedPrepReminderIds + orderId) }

    // ---- Marketplace ----

    fun acceptMarketplaceTakeover(orderId: String, prepTimeMinutes: Int) {
        // An order no longer in the list is ignored without any message.
        val order = _uiState.value.marketplaceOrders.find { it.id == orderId } ?: return
        acknowledge(orderId)
        _marketplaceTakeoverFailure.value = null
        viewModelScope.launch { acceptMarketplaceTakeoverAction(order, orderId, prepTimeMinutes) }
    }

    fun denyMarketplaceTakeover(orderId: String, reason: MarketplaceReason, label: String) {
        // On failure the id is removed so the takeover returns; afterwards only the marketplace
        // orders are refetched.
        acknowledge(orderId)
        viewModelScope.launch {
            val resp = safeApiCallSimple { denyMarketplaceTakeoverResult(orderId, label, reason) }
            if (!resp.success) {
                _uiState.update { it.copy(acknowledgedOrderIds = it.acknowledgedOrderIds - orderId) }
                actionFailures.report(resp.error, app.getString(R.string.main_error_reject), null)
            }
            fetchMarketplacePending()
        }
    }

    /**
     * Hides the notice for the life of this model; the order itself stays in marketplaceOrders.
     */
    fun dismissMarketplaceNotice(notice: MarketplaceNotice) = dismissedNotices.update { it + notice.order.id }

    // ---- Courier (Uber) accept ----

    fun loadUberQuote(orderId: String) {
        // Replaces any earlier payment state, so a courier step for another order is dropped.
        _uberPayment.value = UberPayment(orderId, loadingQuote = true)
        viewModelScope.launch {
            val resp = safeApiCallSimple { LoadUberQuoteResponse(this@MainViewModel, orderId)() }
            _uberPayment.update {
                // A result for an order no longer in payment is discarded, for example when the
                // state was cleared or moved to another order in the meantime.
                it?.takeIf { p -> p.orderId == orderId }
                    ?.copy(quote = resp.data, loadingQuote = false, error = if (resp.success) null else resp.error?.displayMessage ?: app.getString(R.string.main_error_courier))
            }
        }
    }

    /**
     * Accepts the order, then books the courier at the quoted price, dispatched at [pinnedTimeMs]
     * (epoch ms) or now. When the card needs the customer's bank, Stripe's step runs first.
     */
    fun acceptViaUber(orderId: String, prepTimeMinutes: Int, pinnedTimeMs: Long?) {
        // Reuses the loaded quote when it belongs to this order; without one, the booking is sent
        // with no price.
        val payment = _uberPayment.value?.takeIf { it.orderId == orderId } ?: UberPayment(orderId)
        _uberPayment.value = payment.copy(paying = true, error = null)
        viewModelScope.launch {
            // A refused accept ends with the generic courier error.
            if (!confirmTakeover(orderId, prepTimeMinutes)) return@launch failUber(null)
            // A pinned time of 0 or less means dispatch now.
            val dispatchAt = pinnedTimeMs?.takeIf { it > 0 }?.let(Instant::ofEpochMilli)
            val resp = safeApiCallSimple { escalateCourierRequest(orderId, payment.quote?.costCents, dispatchAt) }
            val result = resp.data
            when {
                // Success means escalated or already escalated. A pending payment with a client
                // secret needs the card step; any other success finishes and clears the state.
                result == null || !(result.escalated || result.alreadyEscalated) -> failUber(resp.error?.displayMessage)
                result.paymentPending && result.clientSecret != null -> {
                    val key = safeApiCallSimple { createEphemeralKeyRequest() }.data?.publishableKey
                    // Without a publishable key the card step cannot start, so the accept fails
                    // with the generic message.
                    if (key.isNullOrBlank()) failUber(null)
                    else _uberPayment.update { it?.copy(cardAction = CardAction(key, result.clientSecret)) }
                }
                else -> clearUberPayment()
            }
        }
    }

    /**
     * Keeps the order and quote so the merchant can retry, and clears paying and the card step; a
     * null state stays null.
     */
    private fun failUber(message: String?) = _uberPayment.update {
        it?.copy(paying = false, cardAction = null, error = message ?: app.getString(R.string.main_error_courier))
    }

    fun onUberCardActionResult(succeeded: Boolean) {
        if (succeeded) clearUberPayment() else failUber(app.getString(R.string.main_error_courier_card))
    }

    fun clearUberPayment() {
        _uberPayment.value = null
    }

    // ---- Chats ----

    /** Reloads unread chats; a message not seen before is new (it chimes and reopens a dismissed bubble). */
    internal suspend fun fetchUnreadChats() {
        // A message is keyed by order id plus createdAt. Example: a message on order 7 at 10:02
        // that was already seen is not new, but one at 10:05 is, and it reopens order 7's bubble
        // if it was dismissed.
        val chats = safeApiCallSimple { api.getUnreadChats() }.data ?: return
        _uiState.update { s ->
            val seen = s.unreadChats.mapTo(HashSet()) { it.orderId + it.createdAt }
            val fresh = chats.filter { it.orderId + it.createdAt !in seen }
            s.copy(
                unreadChats = chats,
                newChatMessageIds = s.newChatMessageIds + fresh.map { it.orderId + it.createdAt },
                dismissedChatOrderIds = s.dismissedChatOrderIds - fresh.map { it.orderId }.toSet(),
            )
        }
    }

    /**
     * New message ids gather until the shell consumes them.
     */
    fun consumeNewChatMessages() = _uiState.update { it.copy(newChatMessageIds = emptySet()) }

    fun onChatSoundPlayed() = consumeNewChatMessages()

    /**
     * A dismissed bubble stays hidden until a new message arrives for that order.
     */
    fun dismissChat(orderId: String) = _uiState.update { it.copy(dismissedChatOrderIds = it.dismissedChatOrderIds + orderId) }

    // ---- Test order, help, problems, push, printers ----

    fun sendTestOrder() {
        viewModelScope.launch {
            val resp = safeApiCallSimple { requestTestOrder() }
            // On failure the report carries this method as its retry action.
            if (resp.success) fetchPendingOrders() else actionFailures.report(resp.error, app.getString(R.string.main_error_test_order), ::sendTestOrder)
        }
    }

    fun resetHelp() {
        _helpState.value = HelpState.Idle
    }

    /** Lists the printers for the app-info dialog, with each one's state as the tracker sees it. */
    fun loadAppInfo() {
        // Shows Loading first, so the dialog never shows an old list while reloading.
        _appInfoPrinters.value = AppInfoPrinters.Loading
        viewModelScope.launch {
            // Fetches directly rather than through printersCached, so the list is always fresh.
            val list = safeApiCallSimple { fetchPrinters() }.data
            _appInfoPrinters.value = if (list == null) AppInfoPrinters.Failed else AppInfoPrinters.Loaded(list.map(::printerRow))
        }
    }

    /**
     * Switched off takes precedence over not printing; waiting is 0 when the tracker does not list
     * the printer as down.
     */
    private fun printerRow(p: PrinterDto): PrinterRow {
        val trouble = printersDown.value[p.id]
        return PrinterRow(
            name = p.name,
            address = p.ipAddress.takeIf { it.isNotBlank() },
            kind = when (p.connectionType) {
                "bluetooth" -> PrinterKind.BLUETOOTH
                "usb" -> PrinterKind.USB
                "sunmi_internal" -> PrinterKind.BUILT_IN
                else -> PrinterKind.WIFI
            },
            state = when {
                !p.isActive -> PrinterState.SWITCHED_OFF
                trouble != null -> PrinterState.NOT_PRINTING
                else -> PrinterState.OK
            },
            waiting = trouble?.waiting?.size ?: 0,
        )
    }

    /** Sends the merchant's note with the device, its checks, recent problems and printers to support. */
    fun sendHelp(note: String, checks: List<HealthItem>) {
        _helpState.value = HelpState.Sending
        viewModelScope.launch {
            // Problem ages are whole minutes between a problem's time and now, rounded down: one
            // from 150 seconds ago reports 2.
            val nowMs = System.currentTimeMillis()
            // Printers come from the app-info list only when it has loaded; otherwise the report
            // has none.
            val rows = (_appInfoPrinters.value as? AppInfoPrinters.Loaded)?.rows.orEmpty()
            val request = SupportReportRequest(
                appVersion = runCatching { app.packageManager.getPackageInfo(app.packageName, 0).versionName }.getOrNull().orEmpty(),
                device = SupportDevice(Build.MODEL.orEmpty(), Build.VERSION.RELEASE.orEmpty()),
                checks = checks.map { SupportCheck(it.key, it.level.name, it.status) },
                problems = problemCenter.problems.value.map { SupportProblem(it.title, it.detail, ((nowMs - it.at) / 60_000).toInt()) },
                printers = rows.map { SupportPrinter(it.name, it.kind.name, it.state.name) },
                note = note.ifBlank { null },
            )
            val resp = safeApiCallSimple { submitSupportReport(request) }
            // Without data, the state records whether the error was a missing connection.
            _helpState.value = resp.data?.let { HelpState.Sent(it.reference) } ?: HelpState.Failed(resp.error.isNoConnection())
        }
    }

    fun reportProblem(title: String, detail: String?) = problemCenter.report(title, detail)

    /** Subscribes this device's push token; true once the server has it. */
    suspend fun enablePushFromOnboarding(): Boolean {
        // Any failure to get the token returns false without a server call.
        val token = runCatching { FirebaseMessaging.getInstance().token.await() }.getOrNull()
        if (token.isNullOrBlank()) return false
        val ok = safeApiCallSimple { enablePushFromOnboardingResponse(token) }.success
        // The subscribed flag is set only on success and is never cleared here.
        if (ok) pushStore.isSubscribed = true
        return ok
    }

    fun isPushRegistered(): Boolean = pushStore.isSubscribed

    /** A USB printer came back: mark it up and print what waited for it. */
    fun onUsbPrinterAttached(address: String) {
        viewModelScope.launch {
            // Zeroing the fetch time makes printersCached refetch at once, so a newly added
            // printer is found.
            printersAtMs = 0L
            // Matches USB printers whose stored address equals the attached device's address.
            for (p in printersCached().filter { it.connectionType == "usb" && it.ipAddress == address }) {
                printerStatusTracker.markUp(p.id)
                printRetryQueue.printWaiting(p.id)
            }
        }
    }
}

/**
 * Null for null or unparsable text. Callers treat null as not due (prep reminder), not expired
 * (marketplace) or hour 0 (stats).
 */
private fun parseInstant(value: String?): Instant? = value?.let { runCatching { Instant.parse(it) }.getOrNull() }
