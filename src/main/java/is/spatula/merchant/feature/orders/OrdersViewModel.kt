/*
 * Holds the merchant's orders list and keeps it in step with the server. Top-level predicates
 * place each order in a tab, section, search and type filter, and they hold back scheduled orders
 * until a promote cutoff (now plus the promote minutes). The view model starts from the saved
 * snapshot. Its init block then wires collectors for push events, live signals, connectivity and
 * search changes, and loops a poll whose base interval depends on the tab. Active and done fetches
 * each replace only their own status half of `orders`, so they may finish in any order. Status
 * moves, reverts and reprints report through the undo and message flows.
 */
package `is`.spatula.merchant.feature.orders

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.auth.DeviceAuthRepository
import `is`.spatula.merchant.core.events.OrderEvents
import `is`.spatula.merchant.core.flags.FeatureFlagsRepository
import `is`.spatula.merchant.core.network.ApiService
import `is`.spatula.merchant.core.network.LiveUpdatesClient
import `is`.spatula.merchant.core.network.NetworkMonitor
import `is`.spatula.merchant.core.network.PollScheduler
import `is`.spatula.merchant.core.network.isNoConnection
import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.MarketplaceOrderDto
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.network.orderRevertTargets
import `is`.spatula.merchant.core.network.safeApiCallSimple
import `is`.spatula.merchant.core.orders.OrderCache
import `is`.spatula.merchant.core.preferences.ActiveOrdersSnapshotStore
import `is`.spatula.merchant.core.preferences.KitchenModePreferences
import `is`.spatula.merchant.core.preferences.SchedulePromotePreferences
import `is`.spatula.merchant.core.printing.EscPosPrinter
import `is`.spatula.merchant.core.printing.MarketplaceTicketPrinter
import `is`.spatula.merchant.core.printing.PrintRetryQueue
import `is`.spatula.merchant.ui.components.SourceChannel
import `is`.spatula.merchant.ui.components.UndoableAction
import `is`.spatula.merchant.ui.components.orderStatusStyle
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import javax.inject.Inject
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Base wait between polls while the tab is not DONE; the init loop hands it to
 * pollScheduler.awaitNextPoll.
 */
private const val ACTIVE_POLL_INTERVAL_MS = 15_000L
/**
 * Longer base wait used while the DONE tab is showing.
 */
private const val DONE_POLL_INTERVAL_MS = 60_000L
private const val NEW_ORDER_HOLD_MS = 2500L
/**
 * How far back fetchDoneOrders asks for done orders when the search box is blank.
 */
internal val STALE_ORDER_CUTOFF: Duration = Duration.ofHours(12)

/**
 * Keys are in canonicalServiceKey form, so "dine_in" here matches every dine-in spelling.
 */
val ServiceFilterOrder = listOf("pickup", "delivery", "dine_in")

// Normalizes order types such as "Dine-In" or "dine_in" to a single key.
fun canonicalServiceKey(orderType: String): String =
  orderType.lowercase().replace("-", "").replace("_", "").let {
    // Removing underscores also turns "dine_in" into "dinein", so that form is mapped back. For
    // example, "Dine-In" becomes "dinein" and then "dine_in", and "Pick_Up" becomes "pickup".
    if (it == "dinein") "dine_in" else it
  }

/**
 * Only these statuses can count as waiting-scheduled or due; a scheduled order already past them
 * is placed by status alone.
 */
private val SchedulableStatuses = listOf("pending", "confirmed")

// A scheduled order becomes due once its scheduled time is before the promote cutoff.
private fun isDueForPrep(order: OrderDto, promoteCutoff: Instant): Boolean {
  if (!order.isScheduled) return false
  if (order.status !in SchedulableStatuses) return false
  val scheduledFor = order.scheduledFor ?: return false
  // A time that fails to parse counts as not due instead of throwing. With the cutoff at 12:00 +
  // 30 min, an order set for 12:20 is due.
  return runCatching { Instant.parse(scheduledFor).isBefore(promoteCutoff) }.getOrDefault(false)
}

/**
 * A blank scheduledFor, or one that is not an ISO instant, is unusable.
 */
private fun hasUsableSchedule(order: OrderDto): Boolean {
  val scheduledFor = order.scheduledFor
  return !scheduledFor.isNullOrBlank() && runCatching { Instant.parse(scheduledFor) }.isSuccess
}

/**
 * A scheduled order with an unusable time is never pending-scheduled, so it stays on ACTIVE by its
 * status.
 */
private fun isPendingScheduled(order: OrderDto, promoteCutoff: Instant): Boolean =
  order.isScheduled && hasUsableSchedule(order) && order.status in SchedulableStatuses && !isDueForPrep(order, promoteCutoff)

/**
 * ACTIVE drops pending-scheduled orders even when their status is active, so ACTIVE and SCHEDULED
 * never both match one order.
 */
internal fun matchesTab(order: OrderDto, tab: OrderTab, promoteCutoff: Instant): Boolean = when (tab) {
  OrderTab.ACTIVE -> order.status in tab.statuses && !isPendingScheduled(order, promoteCutoff)
  OrderTab.SCHEDULED -> isPendingScheduled(order, promoteCutoff)
  OrderTab.DONE -> order.status in tab.statuses
}

internal fun matchesSection(order: OrderDto, section: OrderSection, promoteCutoff: Instant): Boolean = when (section) {
  // Due scheduled orders, pending or confirmed, join pending ones not waiting on a usable schedule.
  OrderSection.NEEDS_ACTION -> (order.status == "pending" && !isPendingScheduled(order, promoteCutoff)) || isDueForPrep(order, promoteCutoff)
  // Due and waiting scheduled orders are excluded, so a confirmed order that has become due shows
  // under NEEDS_ACTION, not here.
  OrderSection.IN_KITCHEN -> order.status in section.statuses && !isDueForPrep(order, promoteCutoff) && !isPendingScheduled(order, promoteCutoff)
  // READY goes by status alone; scheduling plays no part.
  OrderSection.READY -> order.status in section.statuses
}

/** Search matches the short code, number, customer name or phone, or an item; a blank query matches all. */
internal fun matchesSearch(order: OrderDto, query: String): Boolean {
    // The query is trimmed and lowercased once. Order number and phone are matched without
    // lowercasing.
    val q = query.trim().lowercase()
    if (q.isEmpty()) return true
    return order.shortCode?.lowercase()?.contains(q) == true ||
        order.orderNumber.toString().contains(q) ||
        order.customerName.lowercase().contains(q) ||
        order.customerPhone?.contains(q) == true ||
        order.items.any { it.productName.lowercase().contains(q) }
}

/**
 * The keys OrderSearchAndFilters offers: a service, "scheduled", or "overdue" (an active order
 * past its estimated ready time); null keeps every order.
 */
internal fun matchesTypeFilter(order: OrderDto, filter: String?, now: Instant): Boolean = when (filter) {
    // A null filter keeps everything. An estimatedReadyAt that fails to parse counts as not
    // overdue. Any other key is compared with canonicalServiceKey, so "Dine-In" orders match
    // "dine_in".
    null -> true
    "scheduled" -> order.isScheduled
    "overdue" -> order.status in OrderTab.ACTIVE.statuses &&
        runCatching { Instant.parse(order.estimatedReadyAt).isBefore(now) }.getOrDefault(false)
    else -> canonicalServiceKey(order.orderType) == filter
}

/**
 * The orders list: active and recent done orders from `pos/orders`, kept fresh by the poll, the
 * live socket and push events, with status moves, undo and reprints from the cards.
 */
@HiltViewModel
class OrdersViewModel @Inject constructor(
    private val app: Application,
    internal val api: ApiService,
    private val deviceAuth: DeviceAuthRepository,
    private val escPosPrinter: EscPosPrinter,
    orderEvents: OrderEvents,
    networkMonitor: NetworkMonitor,
    private val schedulePromotePrefs: SchedulePromotePreferences,
    kitchenModePrefs: KitchenModePreferences,
    private val printRetryQueue: PrintRetryQueue,
    liveUpdates: LiveUpdatesClient,
    internal val pollScheduler: PollScheduler,
    private val orderCache: OrderCache,
    internal val snapshotStore: ActiveOrdersSnapshotStore,
    private val marketplaceTicketPrinter: MarketplaceTicketPrinter,
    private val featureFlags: FeatureFlagsRepository,
) : ViewModel() {

    /** A selection set that is not empty is selection mode. */
    data class UiState(
        val orders: List<OrderDto> = emptyList(),
        val isOnline: Boolean = true,
        val activeTab: OrderTab = OrderTab.ACTIVE,
        val searchQuery: String = "",
        val pendingUndoAcceptOrderId: String? = null,
        val orderTypeFilter: String? = null,
        val stageFilter: OrderSection? = null,
        val isLoading: Boolean = false,
        val error: String? = null,
        val updatingOrderIds: Set<String> = emptySet(),
        val reprintingOrderIds: Set<String> = emptySet(),
        val selectedOrderIds: Set<String> = emptySet(),
        val arrivedWhileOffline: Int = 0,
        val marketplaceOrders: Map<String, MarketplaceOrderDto> = emptyMap(),
    )

    /** A status move the snackbar offers to take back. */
    class UndoEvent(override val message: String, private val onRevert: () -> Unit) : UndoableAction {
        /**
         * Runs the closure given by changeStatus, which asks the server to restore the old status.
         */
        override fun revert() = onRevert()
    }

    // The last saved active rows show at once, before the first fetch answers.
    internal val _uiState = MutableStateFlow(UiState(orders = snapshotStore.load(deviceAuth.storeId)))
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /** When the list last went offline; counting arrivals on return clears it. */
    var offlineSince: Instant? = null

    /**
     * There is no replay, so an event emitted while nothing collects is lost. The 8-slot buffer
     * lets emit return at once while collectors lag by up to 8 events.
     */
    private val _undoEvents = MutableSharedFlow<UndoEvent>(extraBufferCapacity = 8)
    val undoEvents: Flow<UndoEvent> = _undoEvents.asSharedFlow()

    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: Flow<String> = _messages.asSharedFlow()

    val kitchenMode: StateFlow<Boolean> = kitchenModePrefs.enabled

    /**
     * Read on every call, so the next sections() call picks up a changed preference.
     */
    internal val promoteMinutes: Int get() = schedulePromotePrefs.promoteMinutes.value

    init {
        viewModelScope.launch { orderEvents.events.collect(OrdersEventCollector(this@OrdersViewModel)) }
        viewModelScope.launch { liveUpdates.signals.collect(ObserveLiveUpdatesCollector(this@OrdersViewModel)) }
        viewModelScope.launch { networkMonitor.isOnline.collect(ObserveNetworkConnectivityCollector(this@OrdersViewModel)) }
        // distinctUntilChanged lets DoneTabCollector run only when the emitted value differs from
        // the previous one.
        viewModelScope.launch { SearchTabPairFlow(_uiState).distinctUntilChanged().collect(DoneTabCollector(this@OrdersViewModel)) }
        viewModelScope.launch {
            // The first fetch is silent when snapshot rows exist, so no spinner covers saved rows.
            fetchOrders(_uiState.value.orders.isNotEmpty())
            // Marketplace orders load once here and again only through refresh().
            fetchMarketplaceOrders()
            // This loop ends only when viewModelScope is cancelled.
            while (true) {
                // The tab is re-read on each turn, so switching to DONE lengthens the wait from
                // the next poll on.
                val done = _uiState.value.activeTab == OrderTab.DONE
                pollScheduler.awaitNextPoll(baseIntervalMs = if (done) DONE_POLL_INTERVAL_MS else ACTIVE_POLL_INTERVAL_MS)
                // Polls are always silent; on failure they keep the rows already shown.
                fetchOrders(true)
            }
        }
    }

    /** [silent]: rows are already listed, so no loading state shows. */
    fun fetchActiveOrders(silent: Boolean) {
        viewModelScope.launch {
            // isLoading is raised only for a non-silent fetch but is cleared on both outcomes.
            if (!silent) _uiState.update { it.copy(isLoading = true) }
            val response = safeApiCallSimple { api.getOrders(status = OrderTab.ACTIVE.statuses.joinToString(",")) }
            // Every answer, failed or not, is recorded before it is handled.
            pollScheduler.record(response)
            val active = response.data
            // Missing data means failure: the earlier rows stay and the error text is shown.
            if (active == null) {
                _uiState.update { it.copy(isLoading = false, error = response.error?.message ?: response.error?.code) }
                // An unreachable server counts as offline, as a lost network does.
                if (response.error.isNoConnection()) ObserveNetworkConnectivityCollector(this@OrdersViewModel).emit(false)
                // Reporting offline through the same collector as a network change keeps one path
                // for both cases.
                return@launch
            }
            // The cache and the per-store snapshot are updated before the state. A null storeId
            // saves under an empty key.
            orderCache.onActivePoll(active)
            saveActiveOrdersSnapshot(deviceAuth.storeId.orEmpty(), active)
            val ids = active.mapTo(HashSet()) { it.id }
            // The new active rows replace every earlier non-done row. A done row that the server
            // now lists as active is dropped in favour of the fresh copy.
            _uiState.update { s ->
                s.copy(
                    orders = active + s.orders.filter { it.status in OrderTab.DONE.statuses && it.id !in ids },
                    isLoading = false,
                    error = null,
                )
            }
            // A successful answer while marked offline is reported as back online.
            if (!_uiState.value.isOnline) ObserveNetworkConnectivityCollector(this@OrdersViewModel).emit(true)
        }
    }

    /** Done orders of the last [STALE_ORDER_CUTOFF]; a search ([searchBlank] false) reaches further back. */
    fun fetchDoneOrders(searchBlank: Boolean) {
        viewModelScope.launch {
            // A blank search at 20:00 asks for orders since 08:00. While searching, since is null,
            // so no cutoff is sent.
            val since = if (searchBlank) Instant.now().minus(STALE_ORDER_CUTOFF).toString() else null
            val done = safeApiCallSimple {
                api.getOrders(status = OrderTab.DONE.statuses.joinToString(","), since = since)
            }.data ?: return@launch
            val ids = done.mapTo(HashSet()) { it.id }
            // This mirrors fetchActiveOrders. Non-done rows stay, except any the done answer now
            // includes.
            _uiState.update { s -> s.copy(orders = s.orders.filter { it.status !in OrderTab.DONE.statuses && it.id !in ids } + done) }
        }
    }

    /**
     * Both fetches launch on their own coroutines, with no order between them.
     */
    fun fetchOrders(silent: Boolean) {
        fetchActiveOrders(silent)
        fetchDoneOrders(_uiState.value.searchQuery.isBlank())
    }

    suspend fun fetchMarketplaceOrders() {
        val orders = safeApiCallSimple { api.getMarketplaceOrders() }.data ?: return
        // Keyed by id for changeStatus's ticket lookup. With duplicate ids the last one wins. A
        // failure keeps the old map.
        _uiState.update { it.copy(marketplaceOrders = orders.associateBy { o -> o.id }) }
    }

    /** Counts the orders placed since the list went offline, for the banner shown on return. */
    fun countArrivedWhileOffline() {
        // offlineSince is cleared before the request, so a second call cannot count twice. A
        // failed request loses the count.
        val since = offlineSince ?: return
        offlineSince = null
        viewModelScope.launch {
            val arrived = safeApiCallSimple { api.getOrders(since = since.toString()) }.data ?: return@launch
            // With no arrivals the banner value is left as it was.
            if (arrived.isNotEmpty()) _uiState.update { it.copy(arrivedWhileOffline = arrived.size) }
        }
    }

    fun dismissArrivedWhileOffline() = _uiState.update { it.copy(arrivedWhileOffline = 0) }

    fun refresh() {
        // The fetch is silent when rows are already listed, as on first load.
        fetchOrders(_uiState.value.orders.isNotEmpty())
        viewModelScope.launch { fetchMarketplaceOrders() }
    }

    fun setActiveTab(tab: OrderTab) = _uiState.update { it.copy(activeTab = tab) }

    fun setSearchQuery(query: String) = _uiState.update { it.copy(searchQuery = query) }

    fun setOrderTypeFilter(filter: String?) = _uiState.update { it.copy(orderTypeFilter = filter) }

    fun setStageFilter(section: OrderSection?) = _uiState.update { it.copy(stageFilter = section) }

    fun toggleSelection(orderId: String) = _uiState.update {
        val selected = it.selectedOrderIds
        it.copy(selectedOrderIds = if (orderId in selected) selected - orderId else selected + orderId)
    }

    fun exitSelectionMode() = _uiState.update { it.copy(selectedOrderIds = emptySet()) }

    /**
     * Moves [orderId] to [newStatus] on the server. A marketplace order is accepted through its
     * platform and its ticket printed; a move the server can revert is offered for undo.
     */
    fun changeStatus(orderId: String, newStatus: String, prepTimeMinutes: Int? = null) {
        // The old status is taken here, before the launch. It chooses the marketplace path and is
        // the undo target. An unknown id does nothing.
        val order = _uiState.value.orders.firstOrNull { it.id == orderId } ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(updatingOrderIds = it.updatingOrderIds + orderId) }
            // A pending marketplace order goes through the accept call, and newStatus is not sent
            // on this path.
            val response = if (order.status == "pending" && SourceChannel.from(order.source).isMarketplace) {
                val accepted = safeApiCallSimple { acceptMarketplaceOrderResponse(orderId, prepTimeMinutes) }
                if (accepted.success) {
                    // A ticket prints only when the marketplace map holds the order. The full
                    // order is then fetched to replace the row.
                    _uiState.value.marketplaceOrders[orderId]?.let { marketplaceTicketPrinter.printOnce(it) }
                    safeApiCallSimple { fetchFullOrderResponse(orderId) }
                } else {
                    // A failed accept yields an answer with its error and no data.
                    ApiResponse(error = accepted.error)
                }
            } else {
                safeApiCallSimple { UpdateOrderStatusResponse(this@OrdersViewModel, orderId, newStatus, prepTimeMinutes)() }
            }
            val updated = response.data
            // The id leaves updatingOrderIds on both outcomes; the row is replaced only on
            // success.
            _uiState.update { s ->
                s.copy(
                    updatingOrderIds = s.updatingOrderIds - orderId,
                    orders = if (updated == null) s.orders else s.orders.map { if (it.id == orderId) updated else it },
                )
            }
            if (updated == null) {
                _messages.emit(response.error?.message ?: app.getString(R.string.orders_action_failed))
                return@launch
            }
            // Undo is offered only when the flag is on and the server lists the old status as a
            // revert target for the new status and order type.
            if (featureFlags.get().orderStatusRevertEnabled && order.status in orderRevertTargets(updated.status, updated.orderType)) {
                val status = app.getString(orderStatusStyle(updated.status).labelRes)
                _undoEvents.emit(UndoEvent(app.getString(R.string.orders_status_moved, order.orderNumber, status)) { revert(orderId, order.status) })
            }
        }
    }

    /**
     * No updatingOrderIds entry is kept here. On success the row is replaced by the server's copy.
     */
    private fun revert(orderId: String, toStatus: String) {
        viewModelScope.launch {
            val response = safeApiCallSimple { revertOrderStatusResponse(orderId, toStatus) }
            val reverted = response.data
            if (reverted == null) {
                _messages.emit(response.error?.message ?: app.getString(R.string.orders_action_failed))
                return@launch
            }
            _uiState.update { s -> s.copy(orders = s.orders.map { if (it.id == orderId) reverted else it }) }
        }
    }

    /** Prints the customer receipt on every active receipt printer; a failed print joins the retry queue. */
    fun reprint(order: OrderDto) {
        viewModelScope.launch {
            _uiState.update { it.copy(reprintingOrderIds = it.reprintingOrderIds + order.id) }
            // If the full-order fetch fails, the card's own copy is printed.
            val full = reprintOrderFullFetch(order).data ?: order
            // A failed printer fetch is treated as no printers, so the no-printer message shows.
            val printers = safeApiCallSimple { api.getPrinters() }.data.orEmpty().filter { it.isActive && it.printReceipt }
            if (printers.isEmpty()) _messages.emit(app.getString(R.string.orders_no_printer))
            for (printer in printers) {
                // Each printer is tried in turn. A failure on one is queued for retry and does not
                // stop the rest.
                if (escPosPrinter.printReceipt(printer, full).isFailure) printRetryQueue.enqueue(printer, full)
            }
            _uiState.update { it.copy(reprintingOrderIds = it.reprintingOrderIds - order.id) }
        }
    }

    /**
     * Each selected order starts its own reprint, and selection mode ends at once, before any
     * print finishes.
     */
    fun bulkReprint() {
        val state = _uiState.value
        // Selected ids no longer in orders are skipped.
        state.orders.filter { it.id in state.selectedOrderIds }.forEach(::reprint)
        exitSelectionMode()
    }

    /** In the READY band, orders waiting at the counter come first, then deliveries waiting for a driver, then those on the road. */
    fun readyRank(order: OrderDto): Int = when {
        order.status == "delivering" -> 2
        canonicalServiceKey(order.orderType) == "delivery" -> 1
        else -> 0
    }

    /**
     * The rows [state] shows after tab, search and filters: on ACTIVE grouped in section bands
     * (oldest first, READY by [readyRank]), SCHEDULED soonest first, DONE newest first.
     */
    fun sections(state: UiState): List<Pair<OrderSection?, List<OrderDto>>> {
        // One instant serves every row. With 30 promote minutes at 12:00 the cutoff is 12:30, so
        // an order scheduled for 12:20 is due.
        val now = Instant.now()
        val cutoff = now.plus(Duration.ofMinutes(promoteMinutes.toLong()))
        val rows = state.orders.filter {
            matchesTab(it, state.activeTab, cutoff) && matchesSearch(it, state.searchQuery) &&
                matchesTypeFilter(it, state.orderTypeFilter, now)
        }
        // Empty bands and empty lists are dropped afterwards, so an empty result means nothing to
        // show.
        return when (state.activeTab) {
            // Bands follow OrderSection's declaration order, and a stage filter keeps only its own
            // band.
            OrderTab.ACTIVE -> OrderSection.entries
                .filter { state.stageFilter == null || it == state.stageFilter }
                .map { section ->
                    val band = rows.filter { matchesSection(it, section, cutoff) }.sortedWith(SectionedOrdersCreatedAtComparator())
                    // sortedWith is stable, so among orders of equal rank the second sort keeps
                    // the order from the first.
                    section to if (section == OrderSection.READY) band.sortedWith(SectionedOrdersReadyRankComparator(this)) else band
                }
            OrderTab.SCHEDULED -> listOf(null to rows.sortedWith(ScheduledForAscending()))
            OrderTab.DONE -> listOf(null to rows.sortedWith(CreatedAtDescending()))
        }.filter { it.second.isNotEmpty() }
    }

    /** Today's average prep minutes over completed orders, for the stats strip; null without samples. */
    fun averagePrepMinutes(state: UiState): Int? {
        // "Today" is the device's local date.
        val zone = ZoneId.systemDefault()
        // No samples give null. The mean is then rounded, so 12 and 13 minutes average 12.5 and
        // give 13.
        return state.orders.filter(CompletedNonTestOrderFilter)
            .mapNotNull(PrepMinutesSample(this, zone, LocalDate.now(zone)))
            .filter(PrepMinutesInRange)
            .takeIf { it.isNotEmpty() }
            ?.average()
            ?.roundToInt()
    }
}
