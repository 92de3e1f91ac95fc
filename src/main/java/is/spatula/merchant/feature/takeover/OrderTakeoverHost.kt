/*
 * Renders at most one full-screen takeover at a time, picking it from the MainViewModel state
 * flows by a fixed precedence in a single `when`. Three remembered local values (`pendingOrderId`,
 * `chosenPrepMinutes` and `timedOrderId`) drive a hybrid path. On that path a non-courier live
 * order whose accept-and-dispatch button is pressed is redrawn as the courier takeover with a
 * dispatch sheet. That sheet then loads an Uber quote and may run a Stripe card action. User
 * actions are routed back into view-model methods, and some also go to `onOrderClick` or
 * `onAcceptAt`. A global visibility flag is kept in step with whether anything is shown.
 */
package `is`.spatula.merchant.feature.takeover

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.stripe.android.payments.paymentlauncher.PaymentResult
import com.stripe.android.payments.paymentlauncher.rememberPaymentLauncher
import `is`.spatula.merchant.core.di.soundPlayer
import `is`.spatula.merchant.core.notifications.TakeoverVisibilityState
import `is`.spatula.merchant.feature.main.MainViewModel

/**
 * Pickup lead for a hybrid accept when the store's dispatch buffer is null or not positive. For
 * example, a buffer of 0 falls back to 10 minutes and is labelled `DEFAULT`, while a buffer of 15
 * is used as is and labelled `STORE`.
 */
private const val HYBRID_DEFAULT_LEAD_MINUTES = 10

/**
 * Sentinel time meaning "dispatch now" rather than at a scheduled time.
 */
const val UBER_DISPATCH_NOW = -1L

/**
 * Shows whichever takeover is active, in priority order: prep reminder,
 * scheduled batch, scheduled individual order, marketplace order, new order,
 * marketplace notice.
 */
@Composable
fun OrderTakeoverHost(
    viewModel: MainViewModel,
    onOrderClick: (String) -> Unit,
    onAcceptAt: ((String, Long) -> Unit)? = null,
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Holds a single payment state; the code below uses it only after checking that its `orderId`
    // matches the order on screen.
    val uberPayment by viewModel.uberPayment.collectAsStateWithLifecycle()
    // Order whose courier dispatch sheet is open.
    var pendingOrderId by remember { mutableStateOf<String?>(null) }
    // Prep minutes picked before the dispatch sheet was opened.
    var chosenPrepMinutes by remember { mutableStateOf<Int?>(null) }
    // Order that went to the dispatch sheet; hides its on-screen time and auto-accept.
    var timedOrderId by remember { mutableStateOf<String?>(null) }
    // When the caller gives no `onAcceptAt`, the order is simply opened through `onOrderClick` and
    // the time is dropped. The only caller below passes an absolute epoch-millisecond time,
    // computed as the current time plus the chosen lead minutes times 60,000.
    val acceptAt: (String, Long) -> Unit = { orderId, leadMs ->
        if (onAcceptAt != null) onAcceptAt(orderId, leadMs) else onOrderClick(orderId)
    }

    val takeoverOrder by viewModel.takeoverOrder.collectAsStateWithLifecycle()
    // A fuller copy of an order; every use below checks its id against the order being shown
    // before preferring it.
    val takeoverOrderFull by viewModel.takeoverOrderFull.collectAsStateWithLifecycle()
    val takeoverEtaMinutes by viewModel.takeoverEtaMinutes.collectAsStateWithLifecycle()
    val prepReminderOrder by viewModel.prepReminderOrder.collectAsStateWithLifecycle()
    val scheduledBatchOrders by viewModel.scheduledBatchOrders.collectAsStateWithLifecycle()
    val scheduledIndividualOrder by viewModel.scheduledIndividualOrder.collectAsStateWithLifecycle()
    val marketplaceTakeoverOrder by viewModel.marketplaceTakeoverOrder.collectAsStateWithLifecycle()
    val marketplaceTakeoverFailure by viewModel.marketplaceTakeoverFailure.collectAsStateWithLifecycle()
    val marketplaceNotice by viewModel.marketplaceNotice.collectAsStateWithLifecycle()

    // One player per context for the composable's lifetime.
    val context = LocalContext.current
    // Keyed on the context, so a new player is obtained only if the context changes.
    val player = remember(context) { context.soundPlayer }

    // True exactly when one of the six branches of the `when` below will render something.
    val hasTakeover = prepReminderOrder != null ||
        scheduledBatchOrders.isNotEmpty() ||
        scheduledIndividualOrder != null ||
        marketplaceTakeoverOrder != null ||
        takeoverOrder != null ||
        marketplaceNotice != null
    // Publishes whether a takeover is on screen; cleared when this host leaves.
    DisposableEffect(hasTakeover) {
        // Keyed on `hasTakeover`: when the value changes, the previous effect is disposed first
        // (writing false) and then this line writes the new value.
        TakeoverVisibilityState.showing = hasTakeover
        onDispose {
            // Also runs when the host leaves composition, so the flag cannot stay true after the
            // takeover UI is gone.
            TakeoverVisibilityState.showing = false
        }
    }

    // If no branch matches, the box stays empty.
    Box(modifier = Modifier.fillMaxSize()) {
        when {
            // First match wins: a pending prep reminder hides every other takeover, even a new
            // live order. Marking it started also navigates to the order.
            prepReminderOrder != null -> PrepReminderTakeover(
                order = prepReminderOrder!!,
                notificationSound = uiState.notificationSound,
                notificationVolume = uiState.notificationVolume,
                player = player,
                onMarkStarted = { id -> viewModel.startPreparingScheduledOrder(id); onOrderClick(id) },
                onReprint = { id -> viewModel.reprintPrepDocket(id) },
                onAcknowledge = { id -> viewModel.skipPrepReminder(id) },
            )
            // The whole batch is shown together; `onLoadOrder` lets the batch screen ask for an
            // order's full details.
            scheduledBatchOrders.isNotEmpty() -> ScheduledBatchTakeover(
                orders = scheduledBatchOrders,
                notificationSound = uiState.notificationSound,
                notificationVolume = uiState.notificationVolume,
                player = player,
                onAccept = { viewModel.acceptScheduledOrder(it) },
                onReject = { id, reason -> viewModel.rejectScheduledOrder(id, reason) },
                onAcceptAll = { viewModel.acceptAllScheduled(it) },
                onRejectAll = { ids, reason -> viewModel.rejectAllScheduled(ids, reason) },
                onLoadOrder = { viewModel.loadFullOrder(it) },
            )
            scheduledIndividualOrder != null -> {
                val order = scheduledIndividualOrder!!
                // Uses the fuller copy only when it is for this same scheduled order; otherwise
                // the summary order is shown.
                val fullOrder = takeoverOrderFull?.takeIf { it.id == order.id } ?: order
                // The ETA is passed only when the fuller copy belongs to this order, so a stale
                // ETA from another order is not displayed.
                val eta = takeoverEtaMinutes?.takeIf { takeoverOrderFull?.id == fullOrder.id }
                // Scheduled orders get a timeout of 0, while the live path passes the configured
                // timeout. The accept callback ignores the chosen minutes and calls
                // `acceptScheduledOrder` with the id alone.
                NewOrderTakeover(
                    order = fullOrder,
                    etaMinutes = eta,
                    autoAcceptTimeoutSeconds = 0,
                    defaultPrepTime = uiState.defaultPrepTimeFor(fullOrder.orderType),
                    prepPresets = uiState.prepPresetsFor(fullOrder.orderType),
                    notificationSound = uiState.notificationSound,
                    notificationVolume = uiState.notificationVolume,
                    onAccept = { id, _ -> viewModel.acceptScheduledOrder(id) },
                    onDecline = { viewModel.acknowledgeOrder(it) },
                    onViewOrder = { id -> viewModel.acknowledgeOrder(id); onOrderClick(id) },
                    onReject = { id, reason -> viewModel.rejectTakeoverOrder(id, reason) },
                    player = player,
                )
            }
            marketplaceTakeoverOrder != null -> {
                val order = marketplaceTakeoverOrder!!
                // A failure recorded for a different order is ignored. A matching failure seeds
                // both the prep minutes last tried and a retry message; without one, the prep time
                // comes from the order type.
                val failure = marketplaceTakeoverFailure?.takeIf { it.orderId == order.id }
                MarketplaceTakeover(
                    order = order,
                    defaultPrepMinutes = failure?.prepMinutes
                        ?: uiState.defaultPrepTimeFor(order.orderType),
                    retryMessage = failure?.message
                        ?.takeIf { marketplaceTakeoverFailure?.orderId == order.id },
                    notificationSound = uiState.notificationSound,
                    notificationVolume = uiState.notificationVolume,
                    player = player,
                    onAccept = { id, mins -> viewModel.acceptMarketplaceTakeover(id, mins) },
                    onDeny = { id, reason, label -> viewModel.denyMarketplaceTakeover(id, reason, label) },
                    onSeen = { id -> viewModel.acknowledgeOrder(id) },
                )
            }
            takeoverOrder != null -> {
                // Prefers the full copy of the order when its id matches the current takeover
                // order.
                val order = takeoverOrderFull?.takeIf { it.id == takeoverOrder!!.id }
                    ?: takeoverOrder!!
                // True while the dispatch sheet opened from the accept-and-dispatch button targets
                // this order.
                val uberSheetVisibleForOrder = pendingOrderId == order.id
                // Stays true for this order even after the sheet is dismissed, because only
                // `pendingOrderId` is cleared there.
                val uberTimedSurfaceVisibleForOrder = timedOrderId == order.id
                val isCourier = isCourierTakeoverOrder(order)
                // A non-courier order with the sheet open. For example, a pickup order after
                // accept-and-dispatch becomes hybrid and is drawn with `CourierOrderTakeover`
                // instead of `NewOrderTakeover`.
                val isHybridCourierAccept = uberSheetVisibleForOrder && !isCourier
                // Order types other than the three listed never auto-accept.
                val autoAcceptEnabled = when (order.orderType) {
                    "pickup" -> uiState.autoAcceptPickup
                    "delivery" -> uiState.autoAcceptDelivery
                    "dine_in" -> uiState.autoAcceptDineIn
                    else -> false
                }
                when {
                    // Used both for courier orders and for hybrid accepts; the dispatch-related
                    // arguments below are non-null only in the hybrid case.
                    isCourier || isHybridCourierAccept -> CourierOrderTakeover(
                        order = order,
                        etaMinutes = takeoverEtaMinutes?.takeIf { takeoverOrderFull?.id == order.id },
                        defaultPrepTime = uiState.courierDefaultPrepTime ?: uiState.defaultDeliveryPrepTime,
                        prepPerItemMinutes = uiState.courierPrepPerItemMinutes ?: 1,
                        prepPresets = uiState.deliveryPrepPresets,
                        // Hybrid accepts seed from the store's dispatch buffer;
                        // courier orders use their own pickup lead.
                        pickupLeadMinutes = when {
                            // Hybrid accepts ignore the order's own lead and use the positive
                            // store buffer, or 10 minutes. Courier orders use their live lead,
                            // then the store buffer, which may be null.
                            isHybridCourierAccept ->
                                uiState.courierDispatchBufferMinutes?.takeIf { it > 0 }
                                    ?: HYBRID_DEFAULT_LEAD_MINUTES
                            order.courierPickupLeadMinutes != null -> order.courierPickupLeadMinutes
                            else -> uiState.courierDispatchBufferMinutes
                        },
                        leadSource = when {
                            // Each branch here mirrors the branch chosen for `pickupLeadMinutes`
                            // above, so the label always matches where the number came from.
                            isHybridCourierAccept ->
                                if (uiState.courierDispatchBufferMinutes?.takeIf { it > 0 } != null) {
                                    PickupLeadSource.STORE
                                } else {
                                    PickupLeadSource.DEFAULT
                                }
                            // The order's own lead takes precedence over the store buffer for
                            // courier orders.
                            order.courierPickupLeadMinutes != null -> PickupLeadSource.LIVE
                            // A buffer of 0 still counts as `STORE` here, because this check is
                            // only for null, unlike the positive test used for hybrid accepts.
                            uiState.courierDispatchBufferMinutes != null -> PickupLeadSource.STORE
                            else -> PickupLeadSource.UNKNOWN
                        },
                        useAutomanualPickupSurface = !isHybridCourierAccept &&
                            uiState.courierTimedAllocationEnabled != true,
                        notificationSound = uiState.notificationSound,
                        notificationVolume = uiState.notificationVolume,
                        onAccept = { id, mins -> viewModel.acceptTakeoverOrder(id, mins) },
                        onAcceptAndDispatch = { id, mins -> viewModel.acceptTakeoverOrderAndDispatch(id, mins) },
                        onDecline = { viewModel.acknowledgeOrder(it) },
                        onViewOrder = { id -> viewModel.acknowledgeOrder(id); onOrderClick(id) },
                        onReject = { id, reason -> viewModel.rejectTakeoverOrder(id, reason) },
                        player = player,
                        showTimeOnScreen = !uberTimedSurfaceVisibleForOrder,
                        chosenPrepMinutes = if (isHybridCourierAccept) chosenPrepMinutes else null,
                        onDismissDispatch = if (isHybridCourierAccept) {
                            {
                                // A payment in progress keeps the sheet open.
                                if (uberPayment?.paying != true) {
                                    // Closing the sheet makes the order non-hybrid again on the
                                    // next recomposition, so it returns to `NewOrderTakeover`.
                                    pendingOrderId = null
                                    // Drops the quote and payment state so that a later reopen
                                    // starts from a fresh load.
                                    viewModel.clearUberPayment()
                                }
                            }
                        } else {
                            null
                        },
                        uberPayment = if (isHybridCourierAccept) {
                            // Payment state for another order is ignored. Until matching state
                            // arrives, a placeholder with `loading = true` and no cost is shown.
                            uberPayment?.takeIf { it.orderId == order.id }?.let {
                                UberPaymentUi(
                                    costCents = it.quote?.costCents,
                                    loading = it.loadingQuote,
                                    paying = it.paying,
                                    error = it.error,
                                    billingMethod = it.quote?.billingMethod,
                                )
                            } ?: UberPaymentUi(
                                costCents = null,
                                loading = true,
                                paying = false,
                                error = null,
                                billingMethod = null,
                            )
                        } else {
                            null
                        },
                        onDispatchConfirm = if (isHybridCourierAccept) {
                            { id, mins, pinnedTime -> viewModel.acceptViaUber(id, mins, pinnedTime?.toEpochMilli()) }
                        } else {
                            null
                        },
                    )
                    else -> {
                        // Pressing accept-and-dispatch stores the chosen minutes and sets both the
                        // pending and timed ids to this order. The recomposition that follows
                        // switches this branch to the courier takeover. Accept-at first accepts
                        // with the lead minutes, then passes an absolute time to `acceptAt`.
                        NewOrderTakeover(
                            order = order,
                            etaMinutes = takeoverEtaMinutes?.takeIf { takeoverOrderFull?.id == order.id },
                            autoAcceptTimeoutSeconds = if (autoAcceptEnabled && !uberTimedSurfaceVisibleForOrder) {
                                // The configured timeout applies only when auto-accept is on for
                                // this order type and the order has not been sent to the dispatch
                                // sheet; otherwise 0 is passed.
                                uiState.autoAcceptTimeoutSeconds
                            } else {
                                0
                            },
                            defaultPrepTime = uiState.defaultPrepTimeFor(order.orderType),
                            prepPresets = uiState.prepPresetsFor(order.orderType),
                            notificationSound = uiState.notificationSound,
                            notificationVolume = uiState.notificationVolume,
                            onAccept = { id, mins ->
                                viewModel.acceptTakeoverOrder(id, mins)
                                viewModel.offerBusyAfterAccept(order.orderType, mins)
                            },
                            onDecline = { viewModel.acknowledgeOrder(it) },
                            onViewOrder = { id -> viewModel.acknowledgeOrder(id); onOrderClick(id) },
                            onReject = { id, reason -> viewModel.rejectTakeoverOrder(id, reason) },
                            player = player,
                            onAcceptAt = { id, leadMinutes ->
                                viewModel.acceptTakeoverOrder(id, leadMinutes)
                                acceptAt(id, System.currentTimeMillis() + leadMinutes * 60_000L)
                            },
                            showTimeOnScreen = !uberTimedSurfaceVisibleForOrder,
                            onAcceptAndDispatch = { mins ->
                                chosenPrepMinutes = mins
                                pendingOrderId = order.id
                                timedOrderId = order.id
                            },
                            busyChipMinutes = uiState.busyChipMinutes,
                            busyExtraMinutes = uiState.busyExtraMinutes,
                        )
                    }
                }
                if (isHybridCourierAccept) {
                    // Keyed on the order id, so the quote is requested once per hybrid sheet.
                    // Closing and reopening the sheet removes and re-adds this effect, which loads
                    // the quote again.
                    LaunchedEffect(order.id) {
                        viewModel.loadUberQuote(order.id)
                    }
                }
                // Runs Stripe's next action when the Uber payment needs card authentication.
                val cardAction = uberPayment
                    ?.cardAction
                    ?.takeIf { isHybridCourierAccept && uberPayment?.orderId == order.id }
                // A card action is acted on only for a hybrid accept whose payment state belongs
                // to this order.
                if (cardAction != null) {
                    val launcher = rememberPaymentLauncher(
                        publishableKey = cardAction.publishableKey,
                        callback = { result ->
                            viewModel.onUberCardActionResult(result is PaymentResult.Completed)
                        },
                    )
                    // Keyed on the client secret, so each new secret triggers the next action
                    // once, and recompositions with the same secret do not repeat it.
                    LaunchedEffect(cardAction.clientSecret) {
                        launcher.handleNextActionForPaymentIntent(cardAction.clientSecret)
                    }
                }
            }
            // Lowest priority: a marketplace notice shows only when no order takeover of any kind
            // is pending.
            marketplaceNotice != null -> MarketplaceNoticeTakeover(
                notice = marketplaceNotice!!,
                notificationSound = uiState.notificationSound,
                notificationVolume = uiState.notificationVolume,
                player = player,
                onAcknowledge = { viewModel.dismissMarketplaceNotice(it) },
            )
        }
    }
}
