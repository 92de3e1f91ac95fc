/*
 * Holds one order's detail screen as a single UiState flow that every action changes by copy. Each
 * network call runs in viewModelScope through safeApiCallSimple, and its reply's success, data and
 * error decide the next state. On creation the order is seeded from the hand-over seed or the
 * order cache, then fetched. It is fetched again silently whenever a live-update signal or an app
 * order event concerns it, while chat reloads on those events only after the chat has been loaded
 * once. Replies that carry an order pass through show, which keeps sticky courier fields and
 * writes the cache before the state. Status moves are applied optimistically and rolled back on
 * failure, and the courier path runs quote, escalation, optional card verification, then a silent
 * refetch.
 */
package `is`.spatula.merchant.feature.orderdetail

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.drivers.DriverTrackingHolder
import `is`.spatula.merchant.core.events.OrderDetailSeed
import `is`.spatula.merchant.core.events.OrderEvents
import `is`.spatula.merchant.core.flags.FeatureFlagsRepository
import `is`.spatula.merchant.core.network.ApiService
import `is`.spatula.merchant.core.network.LiveUpdatesClient
import `is`.spatula.merchant.core.network.SignalKind
import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.AuthorizeActionRequest
import `is`.spatula.merchant.core.network.models.CourierDispatchAtRequest
import `is`.spatula.merchant.core.network.models.CourierQuoteDto
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.network.models.OrderMessageDto
import `is`.spatula.merchant.core.network.models.RefundRequest
import `is`.spatula.merchant.core.network.models.RevertOrderStatusRequest
import `is`.spatula.merchant.core.network.models.SandboxCardDto
import `is`.spatula.merchant.core.network.orderRevertTargets
import `is`.spatula.merchant.core.network.safeApiCallSimple
import `is`.spatula.merchant.core.network.stepThroughPreparingIfNeeded
import `is`.spatula.merchant.core.orders.OrderCache
import `is`.spatula.merchant.core.preferences.PrepDocketPreferences
import `is`.spatula.merchant.core.printing.EscPosPrinter
import `is`.spatula.merchant.core.shipday.ShipdayStoreStateHolder
import `is`.spatula.merchant.ui.components.ManagerPinResult
import `is`.spatula.merchant.ui.components.UndoableAction
import java.time.Instant
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * One order's detail: the order as the server has it, its chat, printing, status moves, the
 * courier hand-off (quote, escalation, card verification), Shipday dispatch, e-mailed receipts,
 * running-behind notices and the manager-approved refund. The order id and the ready time of a
 * pending courier confirmation (`uberReadyAt`, epoch milliseconds; negative means ready now) come
 * from the navigation arguments.
 */
@HiltViewModel
class OrderDetailViewModel @Inject constructor(
    internal val app: Application,
    internal val api: ApiService,
    private val escPosPrinter: EscPosPrinter,
    private val prepDocketPrefs: PrepDocketPreferences,
    private val orderEvents: OrderEvents,
    orderDetailSeed: OrderDetailSeed,
    internal val orderCache: OrderCache,
    liveUpdates: LiveUpdatesClient,
    shipdayStoreStateHolder: ShipdayStoreStateHolder,
    featureFlags: FeatureFlagsRepository,
    private val driverTrackingHolder: DriverTrackingHolder,
    internal val savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /**
     * One immutable snapshot of what the screen draws. Each busy flag belongs to one action: it is
     * set before that action's call and cleared when its reply is handled. isLoading starts true,
     * so a fresh screen begins in its loading state even when a seeded order is already present.
     */
    data class UiState(
        val order: OrderDto? = null,
        val isLoading: Boolean = true,
        val isRefreshing: Boolean = false,
        val error: String? = null,
        val isUpdating: Boolean = false,
        val isPrinting: Boolean = false,
        val isPrintingPrep: Boolean = false,
        val isDispatching: Boolean = false,
        val messages: List<OrderMessageDto> = emptyList(),
        val isLoadingMessages: Boolean = false,
        val isSending: Boolean = false,
        val unsentMessage: String? = null,
        val emailReceiptState: EmailReceiptState = EmailReceiptState.Idle,
        val quote: CourierQuoteDto? = null,
        val isQuoting: Boolean = false,
        val isEscalating: Boolean = false,
        val priceChanged: Boolean = false,
        val hybridError: String? = null,
        val selfDeliveryChosen: Boolean = false,
        val escalationFailure: EscalationFailure? = null,
        /** Client secret of an escalation whose card payment needs the customer's bank to verify. */
        val cardActionSecret: String? = null,
        val isPreparingVerify: Boolean = false,
        val pendingCardAction: PendingCardAction? = null,
        val sandboxCard: SandboxCardDto? = null,
        val isSwitchingTestCard: Boolean = false,
        val pendingQuoteReadyNow: Boolean = false,
        val pendingQuoteReadyAt: Instant? = null,
        /** ISO dispatch time picked in the courier dialog, sent with the escalation. */
        val pendingDispatchAt: String? = null,
        val driverLocation: DriverLocation? = null,
    )

    /**
     * retryable is decided in escalate. It is true when the failed reply has no error code, a code
     * starting with HTTP_5, or NETWORK_ERROR, and false for any other code.
     */
    data class EscalationFailure(val message: String, val retryable: Boolean)

    /** A Stripe next action to run: the payment intent's secret and the key to run it with. */
    data class PendingCardAction(val clientSecret: String, val publishableKey: String)

    /** Where this order's own driver was last seen. */
    data class DriverLocation(val driverName: String, val lat: Double, val lng: Double)

    /**
     * sendReceipt moves this from Idle to Sending, then to Sent or Failed. resetEmailReceipt puts
     * it back to Idle.
     */
    sealed interface EmailReceiptState {
        data object Idle : EmailReceiptState
        data object Sending : EmailReceiptState
        data class Sent(val address: String) : EmailReceiptState
        data class Failed(val message: String) : EmailReceiptState
    }

    /**
     * Required navigation argument: checkNotNull throws IllegalStateException while the view model
     * is being built if it is absent.
     */
    val orderId: String = checkNotNull(savedStateHandle["orderId"])

    /** Ready time of a courier confirmation the takeover left pending; read once, see fetchOrder. */
    internal val uberReadyAtMs: Long = savedStateHandle["uberReadyAt"] ?: 0L
    /**
     * An absent argument reads as 0, so any non-zero value marks a courier confirmation as
     * pending, including a negative one that means ready now.
     */
    internal var uberConfirmPending: Boolean = uberReadyAtMs != 0L

    /** An optimistic status not yet confirmed by a fetch. */
    internal var stagedStatus: String? = null

    /**
     * The only writable copy of the screen state. Every change goes through update, so coroutines
     * finishing in any order each apply their copy to the latest value instead of overwriting one
     * another.
     */
    internal val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /** Whether any printer prints prep dockets, which shows the prep-docket print tile. */
    val prepDocketEnabled: StateFlow<Boolean> = MapNotEmptyFlow(prepDocketPrefs.modes)
        .stateIn(viewModelScope, SharingStarted.Eagerly, prepDocketPrefs.modes.value.isNotEmpty())

    /**
     * Read in updateStatus to decide whether an Undo is offered; init asks featureFlags.get() for
     * a fresh copy in the background.
     */
    val flags = featureFlags.current
    val shipdayState = shipdayStoreStateHolder.state

    /**
     * With no replay, an offer emitted while nobody collects is not kept. The buffer of four lets
     * tryEmit pass offers to a slow collector without suspending; once four are unread, a further
     * tryEmit returns false and that offer is lost.
     */
    private val _undoEvents = MutableSharedFlow<UndoableAction>(extraBufferCapacity = 4)
    val undoEvents: SharedFlow<UndoableAction> = _undoEvents.asSharedFlow()

    /**
     * Becomes true after the first successful loadMessages. Until then, chat signals and chat
     * pushes do not fetch the chat for a screen that never opened it.
     */
    private var messagesLoaded = false

    init {
        // Order of preference: the seed handed over for this id, then the cached full order, then
        // the cached list row. Whichever is found is shown at once while the fetch below runs.
        val seeded = orderDetailSeed.take(orderId) ?: orderCache.full(orderId) ?: orderCache.row(orderId)
        if (seeded != null) _uiState.update { it.copy(order = seeded) }
        fetchOrder(silent = false)
        // Launched apart from the collectors below so the flag request does not hold up the
        // live-update and order-event subscriptions.
        viewModelScope.launch { featureFlags.get() }
        viewModelScope.launch {
            // Signals carry no order id check here, so an orders signal for any order refetches
            // this one.
            liveUpdates.signals.collect { signal ->
                when (signal.kind) {
                    SignalKind.ORDERS -> fetchOrder(silent = true)
                    // Chat signals reload only once the chat has been loaded; before that they are
                    // ignored.
                    SignalKind.ORDER_CHAT -> if (messagesLoaded) loadMessages()
                    else -> Unit
                }
            }
        }
        viewModelScope.launch {
            // Events are filtered by order id. A courier or chat push with a null order id is
            // treated as possibly this order's, which is why the membership test uses setOf(null,
            // orderId).
            orderEvents.events.collect { event ->
                when (event) {
                    is OrderEvents.Event.StatusChanged -> if (event.orderId == orderId) fetchOrder(silent = true)
                    is OrderEvents.Event.CourierPush -> if (event.orderId in setOf(null, orderId)) fetchOrder(silent = true)
                    is OrderEvents.Event.ChatMessagePush ->
                        if (messagesLoaded && event.orderId in setOf(null, orderId)) loadMessages()
                    else -> Unit
                }
            }
        }
    }

    /**
     * The courier dispatch details a fetch can come back without while the server settles: kept
     * from the order on screen for as long as a courier still controls the delivery.
     */
    internal fun OrderDto.withStickyCourierDetails(): OrderDto {
        // The receiver is the freshly fetched order, so id and courierControlled are read from it,
        // and previous is the order on screen. Fields are kept only when both have the same id and
        // the fetched one is still courier-controlled. A non-null fetched value always wins:
        // fetched courierDispatchAt null and on-screen value X gives X, while fetched Y gives Y.
        val previous = _uiState.value.order?.takeIf { it.id == id && courierControlled } ?: return this
        return copy(
            courierDispatchAt = courierDispatchAt ?: previous.courierDispatchAt,
            courierPickupLeadMinutes = courierPickupLeadMinutes ?: previous.courierPickupLeadMinutes,
            shipday = shipday ?: previous.shipday,
        )
    }

    fun fetchOrder(silent: Boolean) {
        // Each call starts its own coroutine and calls are not merged, so a burst of signals
        // starts one fetch per signal.
        viewModelScope.launch { FetchOrderCoroutine(silent, this@OrderDetailViewModel)() }
    }

    fun refresh() {
        // A pull-to-refresh is a non-silent fetch with the refresh indicator turned on.
        _uiState.update { it.copy(isRefreshing = true) }
        fetchOrder(silent = false)
    }

    fun clearError() = _uiState.update { it.copy(error = null) }

    /**
     * The server's displayMessage is preferred; the string resource fallback is used only when the
     * reply has none.
     */
    private fun fail(response: ApiResponse<*>, fallback: Int) =
        _uiState.update { it.copy(error = response.error?.displayMessage ?: app.getString(fallback)) }

    /** Takes a successful reply's order as the one on screen. */
    private fun show(order: OrderDto) {
        // Sticky courier fields are applied before caching, so the cache and the screen hold the
        // same order.
        val shown = order.withStickyCourierDetails()
        orderCache.putFull(shown)
        _uiState.update { it.copy(order = shown) }
    }

    // ── Status ──────────────────────────────────────────────────────────────────────────────

    /**
     * Moves the order to [newStatus] (shown at once, put back if the server refuses); [override]
     * moves a courier-controlled delivery in the courier's place. Accepting a pending order
     * prints it on the auto-print printers; a plain move that can be reverted offers Undo.
     */
    fun updateStatus(newStatus: String, override: Boolean = false) {
        // Nothing happens without an order on screen, because the rollback below needs the
        // previous order.
        val before = _uiState.value.order ?: return
        // Recorded before the optimistic state change and cleared when the reply arrives, whether
        // or not it succeeded.
        stagedStatus = newStatus
        // The new status is shown at once on a copy of before, which stays untouched so a failure
        // can restore it exactly.
        _uiState.update { it.copy(isUpdating = true, order = before.copy(status = newStatus)) }
        viewModelScope.launch {
            // An override skips stepThroughPreparingIfNeeded entirely. Otherwise that helper's
            // reply is used when it returns one; when it returns null, the single status call on
            // the next line is made.
            val hop = if (override) null else stepThroughPreparingIfNeeded(api, orderId, before.status, newStatus)
            val response = hop ?: safeApiCallSimple { updateStatusResponse(override, newStatus, null, null, null, null) }
            stagedStatus = null
            val updated = response.data
            if (!response.success || updated == null) {
                // A refusal puts back the whole previous order, not just the status.
                _uiState.update { it.copy(isUpdating = false, order = before) }
                fail(response, R.string.order_detail_update_failed)
                return@launch
            }
            show(updated)
            _uiState.update { it.copy(isUpdating = false) }
            orderEvents.postStatusChanged(orderId, newStatus)
            // Only a move from pending to confirmed counts as acceptance. autoPrintOnAccept then
            // runs in this same coroutine, after the state is updated, so the screen is not held
            // up by printing.
            if (before.status == "pending" && newStatus == "confirmed") {
                orderEvents.postAccepted(orderId)
                autoPrintOnAccept()
            }
            // Undo is offered only for a non-override move, with the revert flag on, when the
            // previous status is one of the revert targets for the new status and this order type.
            if (!override && flags.value.orderStatusRevertEnabled &&
                before.status in orderRevertTargets(newStatus, before.orderType)
            ) {
                _undoEvents.tryEmit(StatusUndo(before.status, newStatus))
            }
        }
    }

    /** Undo of a status move: sends the order back to [previous]. */
    private inner class StatusUndo(private val previous: String, status: String) : UndoableAction {
        /**
         * Built once, when the undo is created, from the label of the status the order was moved
         * to.
         */
        override val message: String = app.getString(R.string.order_detail_status_changed, statusLabel(status))

        override fun revert() {
            viewModelScope.launch {
                // Undo uses the dedicated revert endpoint with the previous status. It shows no
                // optimistic change and does not step through preparing.
                val response = safeApiCallSimple { api.revertOrderStatus(orderId, RevertOrderStatusRequest(previous)) }
                // A reply without an order reports the failure and returns before the
                // status-changed event is posted.
                response.data?.let(::show) ?: return@launch fail(response, R.string.order_detail_update_failed)
                orderEvents.postStatusChanged(orderId, previous)
            }
        }
    }

    /**
     * The label comes from the status style's string resource, so the undo message matches the
     * status chip text.
     */
    private fun statusLabel(status: String) =
        app.getString(`is`.spatula.merchant.ui.components.orderStatusStyle(status).labelRes)

    // ── Printing ────────────────────────────────────────────────────────────────────────────

    fun printReceipt() = print(prep = false)

    fun printPrepDocket() = print(prep = true)

    /** Prints on every active receipt printer, or prep dockets on every printer set to print them. */
    private fun print(prep: Boolean) {
        // No order on screen means nothing to print; no busy flag is set.
        val order = _uiState.value.order ?: return
        _uiState.update { if (prep) it.copy(isPrintingPrep = true) else it.copy(isPrinting = true) }
        viewModelScope.launch {
            // Only active printers count. If the printer list cannot be fetched, orEmpty leaves no
            // printers, which the failure check below then reports.
            val printers = safeApiCallSimple { api.getPrinters() }.data.orEmpty().filter { it.isActive }
            // A prep target is any printer whose prep-docket mode is not OFF; a receipt target is
            // any printer with printReceipt set.
            val targets = printers.filter { if (prep) prepDocketPrefs.modeFor(it.id) != PrepDocketPreferences.Mode.OFF else it.printReceipt }
            // Printers are used one after another in list order, and each print gives back a
            // Result.
            val results = targets.map { if (prep) escPosPrinter.printPrepDockets(it, order) else escPosPrinter.printReceipt(it, order) }
            _uiState.update {
                // Having no target counts as a failure, so a store with no matching printer sees
                // the print error instead of silent success.
                val failed = targets.isEmpty() || results.any { r -> r.isFailure }
                // Only the flag of the kind just printed is cleared, so a receipt print and a prep
                // print can overlap. A successful print keeps any error already shown.
                it.copy(
                    isPrinting = if (prep) it.isPrinting else false,
                    isPrintingPrep = if (prep) false else it.isPrintingPrep,
                    error = if (failed) app.getString(R.string.order_detail_print_failed) else it.error,
                )
            }
        }
    }

    /** The accepted order, fetched in full, on the printers that print new orders by themselves. */
    private suspend fun autoPrintOnAccept() {
        // The full order is fetched again before printing. If that fetch fails, nothing prints and
        // no error is shown.
        val full = safeApiCallSimple { AutoPrintOnAcceptFull(this, orderId)() }.data ?: return
        // A printer must be active, set to auto-print and set to print receipts. Print results are
        // not checked.
        safeApiCallSimple { api.getPrinters() }.data.orEmpty()
            .filter { it.isActive && it.autoPrint && it.printReceipt }
            .forEach { escPosPrinter.printReceipt(it, full) }
    }

    // ── Chat ────────────────────────────────────────────────────────────────────────────────

    /** Loads the chat and marks the customer's messages read. */
    fun loadMessages() {
        // The loading spinner shows only when no messages are on screen yet, so a reload keeps the
        // current list visible.
        _uiState.update { it.copy(isLoadingMessages = it.messages.isEmpty()) }
        viewModelScope.launch {
            val response = safeApiCallSimple { LoadMessagesResponse(this@OrderDetailViewModel)() }
            val messages = response.data
            // On failure the previous messages stay on screen.
            _uiState.update { it.copy(isLoadingMessages = false, messages = messages ?: it.messages) }
            if (messages == null) return@launch fail(response, R.string.order_detail_messages_failed)
            // Set only after a successful load, which switches on chat reloads from signals and
            // pushes.
            messagesLoaded = true
            // Marking read is called only when at least one customer message has no readAt. A
            // failure to mark them read is not reported.
            if (messages.any { it.senderType == "customer" && it.readAt == null }) {
                safeApiCallSimple { MarkMessagesRead(this@OrderDetailViewModel)() }
            }
        }
    }

    /** Sends [message]; blank text is not sent, a failed one is kept to retry. */
    fun sendMessage(message: String) {
        // Blank text is ignored, and so is a second send while one is in flight.
        if (message.isBlank() || _uiState.value.isSending) return
        _uiState.update { it.copy(isSending = true, unsentMessage = null) }
        viewModelScope.launch {
            val sent = safeApiCallSimple { sendMessageResponse(message) }.data
            _uiState.update {
                // The sent message is appended locally from the reply rather than reloading the
                // chat. On failure the text goes to unsentMessage so the screen can offer it
                // again.
                if (sent != null) it.copy(isSending = false, messages = it.messages + sent)
                else it.copy(isSending = false, unsentMessage = message)
            }
        }
    }

    // ── Receipt e-mail, running behind, refund ──────────────────────────────────────────────

    fun sendReceipt(toCustomer: Boolean, address: String?) {
        // to is used only for the Sent state's display address. When sending to the customer with
        // no e-mail on the order, it is null and Sent shows an empty string.
        val to = if (toCustomer) _uiState.value.order?.customerEmail?.trim() else address?.trim()
        _uiState.update { it.copy(emailReceiptState = EmailReceiptState.Sending) }
        viewModelScope.launch {
            val response = safeApiCallSimple { sendReceiptResponse(toCustomer, address?.trim()) }
            _uiState.update {
                it.copy(
                    emailReceiptState = if (response.data?.sent == true) {
                        EmailReceiptState.Sent(to.orEmpty())
                    } else {
                        EmailReceiptState.Failed(
                            response.error?.displayMessage ?: app.getString(R.string.order_detail_email_failed),
                        )
                    },
                )
            }
        }
    }

    fun resetEmailReceipt() = _uiState.update { it.copy(emailReceiptState = EmailReceiptState.Idle) }

    /**
     * No busy flag is set. Success refetches so the order shows the new delay, and failure shows
     * the error.
     */
    fun sendRunningBehind(delayMinutes: Int) {
        viewModelScope.launch {
            val response = safeApiCallSimple { sendRunningBehindResponse(delayMinutes) }
            if (response.success) fetchOrder(silent = true) else fail(response, R.string.order_detail_running_behind_failed)
        }
    }

    /**
     * Suspends and returns the verdict to the caller instead of changing state. Authorized needs a
     * successful reply, data present and authorized true. A rejection's text is chosen in this
     * order: the server's reason, the error message, then the incorrect-PIN string.
     */
    suspend fun authorizeManagerAction(pin: String, action: String): ManagerPinResult {
        val response = safeApiCallSimple { api.authorizeAction(AuthorizeActionRequest(pin, action)) }
        val auth = response.data
        return if (response.success && auth != null && auth.authorized) {
            ManagerPinResult.Authorized(pinVerificationToken = auth.pinVerificationToken)
        } else {
            ManagerPinResult.Rejected(
                auth?.reason ?: response.error?.displayMessage ?: app.getString(R.string.error_incorrect_pin),
            )
        }
    }

    /** Refunds what is left of the whole order, approved by the manager's [pinVerificationToken]. */
    fun refundOrder(pinVerificationToken: String) {
        // The amount is what is still refundable in the order's own units: total 2500 with
        // refundedAmount 1000 requests 1500.
        val order = _uiState.value.order ?: return
        val request = RefundRequest(
            amount = order.total - order.refundedAmount,
            reason = app.getString(R.string.order_detail_refund_reason),
            pinVerificationToken = pinVerificationToken,
        )
        // The request is built before launching, from the order on screen at tap time. Success
        // refetches so the refunded amount updates.
        viewModelScope.launch {
            val response = safeApiCallSimple { api.refundOrder(orderId, request) }
            if (response.success) fetchOrder(silent = true) else fail(response, R.string.order_detail_refund_failed)
        }
    }

    // ── Courier ─────────────────────────────────────────────────────────────────────────────

    fun requestCourierQuote() {
        // A new quote request clears the previous quote error.
        _uiState.update { it.copy(isQuoting = true, hybridError = null) }
        viewModelScope.launch {
            // The quote is replaced by the reply's data, which is null on failure. priceChanged is
            // reset because a fresh quote has no price change to confirm.
            val response = safeApiCallSimple { api.courierQuote(orderId) }
            _uiState.update {
                it.copy(
                    isQuoting = false,
                    quote = response.data,
                    priceChanged = false,
                    hybridError = if (response.data == null) {
                        response.error?.displayMessage ?: app.getString(R.string.order_detail_quote_failed)
                    } else null,
                )
            }
        }
    }

    /**
     * Clears the quote together with the dispatch and ready-time choices made for it, so the next
     * quote starts clean.
     */
    fun dismissQuote() = _uiState.update {
        it.copy(quote = null, priceChanged = false, pendingDispatchAt = null, pendingQuoteReadyNow = false, pendingQuoteReadyAt = null)
    }

    /** Hands the order to the quoted courier, dispatched at [driverAt] (null: as soon as it can). */
    fun escalate(driverAt: Instant?) {
        // Escalation needs a quote on screen; the quoted cost is sent so the server can detect a
        // price change.
        val quote = _uiState.value.quote ?: return
        // The chosen dispatch time is stored as an ISO string before the call; a null choice
        // clears any earlier pick.
        _uiState.update { it.copy(isEscalating = true, pendingDispatchAt = driverAt?.toString()) }
        viewModelScope.launch {
            val response = safeApiCallSimple { DoEscalateResponse(this@OrderDetailViewModel, quote.costCents)() }
            val result = response.data
            _uiState.update { it.copy(isEscalating = false) }
            when {
                // With no result, the quote is dropped and the failure is shown. It is marked
                // retryable for no error code, an HTTP_5xx code, or NETWORK_ERROR; any other code
                // is final.
                result == null -> _uiState.update {
                    it.copy(
                        quote = null,
                        escalationFailure = EscalationFailure(
                            response.error?.displayMessage ?: app.getString(R.string.order_detail_escalation_failed),
                            retryable = response.error?.code.let { code -> code == null || code.startsWith("HTTP_5") || code == "NETWORK_ERROR" },
                        ),
                    )
                }
                // The server answered with a different price: the escalation did not happen, and
                // the quote is updated with priceChanged set so the merchant confirms the new
                // cost.
                result.newCostCents != null -> _uiState.update {
                    it.copy(quote = quote.copy(costCents = result.newCostCents), priceChanged = true)
                }
                else -> {
                    // Escalation went through. The quote and its pending choices are cleared
                    // before any card step and before the refetch.
                    dismissQuote()
                    // A card action is asked for only when payment is pending and the reply
                    // carries a client secret.
                    if (result.paymentPending && result.clientSecret != null) {
                        _uiState.update { it.copy(cardActionSecret = result.clientSecret) }
                    }
                    fetchOrder(silent = true)
                }
            }
        }
    }

    /**
     * Retry does not reuse the failed quote, since a failure already cleared it. It fetches a
     * fresh one.
     */
    fun retryEscalation() {
        _uiState.update { it.copy(escalationFailure = null) }
        requestCourierQuote()
    }

    fun dismissEscalationFailure() = _uiState.update { it.copy(escalationFailure = null) }

    /** The merchant's own driver takes the order: the courier offers and failures are put away. */
    fun deliverSelf() = _uiState.update {
        // This only changes the screen; no server call is made here.
        it.copy(selfDeliveryChosen = true, escalationFailure = null, cardActionSecret = null, quote = null)
    }

    fun dismissCardAction() = _uiState.update { it.copy(cardActionSecret = null) }

    /** Fetches the Stripe key the card verification runs with; the screen then runs Stripe's next action. */
    fun verifyCard() {
        // Needs a pending card action secret; without one nothing happens.
        val secret = _uiState.value.cardActionSecret ?: return
        _uiState.update { it.copy(isPreparingVerify = true) }
        viewModelScope.launch {
            val response = safeApiCallSimple { verifyCardResponse() }
            // A blank key is treated like a missing one.
            val key = response.data?.publishableKey?.takeIf { it.isNotBlank() }
            _uiState.update {
                if (key != null) {
                    // The secret moves from cardActionSecret into PendingCardAction, which tells
                    // the screen to run the next action.
                    it.copy(isPreparingVerify = false, cardActionSecret = null, pendingCardAction = PendingCardAction(secret, key))
                } else {
                    // On failure cardActionSecret is kept, so the merchant can try verifying
                    // again.
                    it.copy(isPreparingVerify = false, hybridError = response.error?.displayMessage ?: app.getString(R.string.order_detail_verify_failed))
                }
            }
        }
    }

    fun onCardActionResult(completed: Boolean) {
        _uiState.update {
            // An incomplete action shows the verify-failed message; a completed one clears any
            // earlier error.
            it.copy(pendingCardAction = null, hybridError = if (completed) null else app.getString(R.string.order_detail_verify_failed))
        }
        // The order is refetched either way, because the payment state may have changed on the
        // server.
        fetchOrder(silent = true)
    }

    fun loadSandboxCard() {
        viewModelScope.launch {
            // A failed load is ignored and sandboxCard stays as it was.
            safeApiCallSimple { api.getSandboxCard() }.data?.let { card -> _uiState.update { it.copy(sandboxCard = card) } }
        }
    }

    fun setSandboxCard(card: String) {
        _uiState.update { it.copy(isSwitchingTestCard = true) }
        viewModelScope.launch {
            val set = safeApiCallSimple { setSandboxCardResponse(card) }.data
            _uiState.update {
                // Only the card field of an already loaded sandbox card is replaced. If none was
                // loaded, it stays null even when the switch succeeded.
                it.copy(isSwitchingTestCard = false, sandboxCard = if (set != null) it.sandboxCard?.copy(card = set.card) else it.sandboxCard)
            }
        }
    }

    /** Sends the delivery to Shipday, unless the store's last orders reply said Shipday is not linked. */
    fun dispatchShipday() {
        // Only an explicit false blocks the dispatch; an unknown null connection state lets it go
        // ahead.
        if (shipdayState.value.connected == false) {
            _uiState.update { it.copy(error = app.getString(R.string.order_detail_shipday_not_connected)) }
            return
        }
        _uiState.update { it.copy(isDispatching = true) }
        viewModelScope.launch {
            val response = safeApiCallSimple { DispatchShipdayResponse(this@OrderDetailViewModel)() }
            _uiState.update { it.copy(isDispatching = false) }
            if (response.success) fetchOrder(silent = true) else fail(response, R.string.order_detail_dispatch_failed)
        }
    }

    /** Moves the delayed courier dispatch by [minutes] (earlier when negative), never into the past. */
    fun moveCourierDispatch(minutes: Int) {
        // Needs a current courier dispatch time on the order; without one nothing happens.
        val at = _uiState.value.order?.let(::courierDispatchInstant) ?: return
        // minutes * 60L avoids Int overflow, and maxOf clamps to now. Example: dispatch at 12:00
        // moved by -30 while it is 11:45 gives 11:45, not 11:30.
        val moved = maxOf(at.plusSeconds(minutes * 60L), Instant.now())
        viewModelScope.launch {
            val response = safeApiCallSimple { api.updateCourierDispatchAt(orderId, CourierDispatchAtRequest(moved.toString())) }
            // The reply's order is shown through show; a reply without an order reports the
            // dispatch error.
            response.data?.let(::show) ?: fail(response, R.string.order_detail_dispatch_failed)
        }
    }

    // ── Driver ──────────────────────────────────────────────────────────────────────────────

    /** Finds this order's own driver on the store's driver list, while driver tracking is on. */
    fun loadDriverLocation() {
        // With tracking off this returns at once and leaves any location already on screen.
        if (!driverTrackingHolder.state.value.enabled) return
        viewModelScope.launch {
            // The first driver whose active order is this one and who has a location is chosen.
            val driver = safeApiCallSimple { LoadDriverLocationResult(this@OrderDetailViewModel)() }.data
                ?.firstOrNull { it.activeOrder?.orderId == orderId && it.location != null }
            _uiState.update {
                // With no matching driver, driverLocation becomes null, so the map hides.
                it.copy(driverLocation = driver?.let { d -> DriverLocation(d.name, d.location!!.lat, d.location.lng) })
            }
        }
    }

    fun hideDriverLocation() = _uiState.update { it.copy(driverLocation = null) }
}
