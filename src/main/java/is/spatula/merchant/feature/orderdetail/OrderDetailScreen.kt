/*
 * Shows one order with a top bar, a lazy list of detail blocks and a set of dialogs, all driven by
 * the `uiState`, `prepDocketEnabled` and `flags` flows of `OrderDetailViewModel`. User actions go
 * back to view model methods as callbacks, and each dialog appears either from a local boolean
 * flag or while a matching state field is non-null. `changeStatusTargets` feeds both the top bar's
 * change-status switch and the dialog's choices, so the button is offered only when the dialog has
 * something to list. A one-second ticker keeps a shared `now` State for the time-based parts. A
 * pending card action drives the Stripe payment launcher, and the walkthrough dialog shows while
 * the walkthrough manager's current screen is "order_detail".
 */
package `is`.spatula.merchant.feature.orderdetail

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.hilt.navigation.compose.hiltViewModel
import com.stripe.android.payments.paymentlauncher.PaymentResult
import com.stripe.android.payments.paymentlauncher.rememberPaymentLauncher
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.locale.LocalStoreLocale
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.walkthrough.LocalWalkthroughManager
import `is`.spatula.merchant.core.walkthrough.WalkthroughContent
import `is`.spatula.merchant.ui.components.BrandedSnackbarHost
import `is`.spatula.merchant.ui.components.ManagerPinDialog
import `is`.spatula.merchant.ui.components.OrderDetailSkeleton
import `is`.spatula.merchant.ui.components.WalkthroughDialog
import `is`.spatula.merchant.ui.components.paymentState
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.paneGround
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * The order here is the order of the stages, and `changeStatusTargets` relies on it; "cancelled"
 * and "rejected" are absent, so orders in those states get no manual targets.
 */
private val STAGES = listOf("pending", "confirmed", "preparing", "ready", "delivering", "completed")
/**
 * Terminal statuses; the hybrid delivery card is hidden for orders in any of them.
 */
private val FINISHED = setOf("completed", "cancelled", "rejected")

/**
 * Where the merchant can move the order by hand, the next step first: a pending order can only be
 * accepted; later ones can go to any later stage, out for delivery only for a ready delivery.
 * A courier-controlled delivery moves through the courier override instead.
 */
fun changeStatusTargets(order: OrderDto): List<String> {
    // `indexOf` gives -1 for any status not in STAGES, and that falls into the empty-list return
    // below.
    val index = STAGES.indexOf(order.status)
    if (index < 0 || order.courierControlled) return emptyList()
    if (order.status == "pending") return listOf("confirmed")
    // Only later stages are kept, and "delivering" survives only for a ready delivery. For
    // example, a confirmed delivery (index 1) gives preparing, ready and completed. A ready
    // delivery (index 3) gives delivering and completed. A ready pickup gives only completed, and
    // a completed order gives an empty list.
    return STAGES.drop(index + 1).filter { it != "delivering" || (order.orderType == "delivery" && order.status == "ready") }
}

/** A courier holds the delivery, and it is at a step the courier override can move on from. */
fun canOverrideCourierStatus(order: OrderDto): Boolean =
    order.courierControlled && order.status in setOf("ready", "delivering")

/** The minutes a running-behind notice can add. */
private val RUNNING_BEHIND_MINUTES = listOf(5, 10, 15, 20)

/**
 * One order, full screen or in the drawer: its status, receipt, courier hand-off, actions and
 * chat, with the folder's dialogs. [openChat] opens the chat on arrival.
 */
@Composable
fun OrderDetailScreen(
    onBack: (() -> Unit)?,
    openChat: Boolean = false,
    vm: OrderDetailViewModel = hiltViewModel(),
) {
    // `collectAsState` recomposes the screen on every emission of these flows.
    val state by vm.uiState.collectAsState()
    val prepDocketEnabled by vm.prepDocketEnabled.collectAsState()
    val flags by vm.flags.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // A null order means nothing has loaded yet or the load failed; the body and the dialog block
    // below both branch on this.
    val order = state.order

    // The State object itself is passed down rather than its value, so only composables that read
    // `now.value` recompose on each tick.
    val now = remember { mutableStateOf(Instant.now()) }
    // Started once, with a constant key; the loop ends when the screen leaves composition and the
    // effect is cancelled.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000L)
            now.value = Instant.now()
        }
    }

    // Saveable, so an open chat survives recreation; `openChat` only sets the first value.
    var chatOpen by rememberSaveable { mutableStateOf(openChat) }
    // The dialog flags use plain `remember`, so they reset to closed when the screen is recreated.
    var showChangeStatus by remember { mutableStateOf(false) }
    var showOverride by remember { mutableStateOf(false) }
    var showLocked by remember { mutableStateOf(false) }
    var showCardPicker by remember { mutableStateOf(false) }
    var showEmail by remember { mutableStateOf(false) }
    var showRefundPin by remember { mutableStateOf(false) }

    // Keyed on `chatOpen`, so messages load each time the chat opens and nothing happens when it
    // closes.
    LaunchedEffect(chatOpen) { if (chatOpen) vm.loadMessages() }
    LaunchedEffect(vm) { collectUndoEvents(vm, snackbar) }
    // While no order is loaded, the error is shown in the body instead. Once an order exists,
    // `showSnackbar` suspends until the snackbar goes away, and only then is the error cleared.
    LaunchedEffect(state.error, order != null) {
        val error = state.error
        if (order != null && error != null) {
            snackbar.showSnackbar(error)
            clearErrorAction(vm)()
        }
    }

    Scaffold(
        containerColor = paneGround,
        snackbarHost = { BrandedSnackbarHost(snackbar) },
        topBar = {
            DetailTopBarContent(
                order = order,
                canChangeStatus = order != null && changeStatusTargets(order).isNotEmpty(),
                isUpdating = state.isUpdating,
                isPrinting = state.isPrinting,
                isPrintingPrep = state.isPrintingPrep,
                prepDocketEnabled = prepDocketEnabled,
                now = now,
                onBack = onBack,
                onPrint = vm::printReceipt,
                onPrintPrep = vm::printPrepDocket,
                onChangeStatus = { showChangeStatus = true },
                onOverrideStatus = { showOverride = true },
            )
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // On the first load a skeleton shows; after a failed load the error and a retry button
            // show. Once an order exists, the list stays even while reloading. Items count as
            // loading when the order reports items but none have arrived.
            when {
                order == null && state.isLoading -> OrderDetailSkeleton()
                order == null -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Falls back to a generic message when the state holds no error text.
                    Text(state.error ?: stringResource(R.string.error_failed_load_order), color = textSecondary)
                    TextButton(onClick = refreshAction(vm)) { Text(stringResource(R.string.action_retry)) }
                }
                else -> DetailScroll(
                    order = order,
                    isLoadingItems = order.items.isEmpty() && order.itemsCount > 0,
                    now = now,
                    isDispatching = state.isDispatching,
                    onDispatch = vm::dispatchShipday,
                    onMoveCourierDispatch = vm::moveCourierDispatch,
                ) {
                    // Offers the self-delivery or courier choice only for deliveries that are
                    // eligible for escalation, not yet courier-controlled and not finished.
                    if (order.orderType == "delivery" && order.courierEscalationEligible && !order.courierControlled &&
                        order.status !in FINISHED
                    ) {
                        item {
                            val card = state.sandboxCard
                            HybridDeliveryCard(
                                selfDeliveryChosen = state.selfDeliveryChosen,
                                isQuoting = state.isQuoting,
                                hybridError = state.hybridError,
                                onDeliverSelf = vm::deliverSelf,
                                onSendCourier = vm::requestCourierQuote,
                                courierLockReason = order.courierEscalationLockReason,
                                onLockedCourier = { showLocked = true },
                                sandboxCardLabel = if (order.courierSandbox && card != null) {
                                    // Uses the label of the option whose key matches the current
                                    // card, or the raw card key when no option matches.
                                    card.options.firstOrNull { it.key == card.card }?.label ?: card.card
                                } else null,
                                isSwitchingTestCard = state.isSwitchingTestCard,
                                onChangeTestCard = { showCardPicker = true },
                            )
                        }
                    }
                    item {
                        DetailActions(
                            order = order,
                            emailEnabled = flags.posEmailReceiptEnabled,
                            runningBehindEnabled = flags.runningBehindEnabled,
                            onEmailReceipt = { showEmail = true },
                            onRunningBehind = vm::sendRunningBehind,
                            onRefund = { showRefundPin = true },
                        )
                    }
                    // The chat block exists only while the order-chat flag is on.
                    if (flags.orderChatEnabled) {
                        item {
                            DetailBlock {
                                TextButton(onClick = { chatOpen = !chatOpen }) {
                                    Text(stringResource(R.string.order_detail_messages), color = textPrimary, fontWeight = FontWeight.Bold)
                                }
                                AnimatedVisibility(chatOpen) {
                                    // The draft lives inside the animated content, so it is
                                    // discarded once the chat collapses and leaves composition.
                                    val draft = rememberSaveable { mutableStateOf("") }
                                    ChatSectionContent(
                                        isLoading = state.isLoadingMessages,
                                        messages = state.messages,
                                        unsentMessage = state.unsentMessage,
                                        isSending = state.isSending,
                                        onSendMessage = sendMessageAction(vm),
                                        messageTextState = draft,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // All of these dialogs need a loaded order.
    if (order != null) {
        if (showChangeStatus) {
            ChangeStatusDialog(
                targets = changeStatusTargets(order),
                onDismiss = { showChangeStatus = false },
                onConfirm = { showChangeStatus = false; vm.updateStatus(it) },
            )
        }
        if (showOverride) {
            CourierOverrideDialog(
                currentStatus = order.status,
                onDismiss = { showOverride = false },
                onConfirm = { showOverride = false; vm.updateStatus(it, override = true) },
            )
        }
        // Shown while a quote is held. The ready time comes from the pending quote time if there
        // is one; otherwise it is now when a ready-now quote is pending. Failing both, it is the
        // order's estimated ready time, and an unparseable string gives null rather than an
        // exception.
        state.quote?.let { quote ->
            CourierEscalationDialog(
                quote = quote,
                deliveryFeeCents = order.deliveryFee,
                priceChanged = state.priceChanged,
                isEscalating = state.isEscalating,
                readyAt = state.pendingQuoteReadyAt
                    ?: (if (state.pendingQuoteReadyNow) Instant.now() else null)
                    ?: order.estimatedReadyAt?.let { runCatching { Instant.parse(it) }.getOrNull() },
                onDismiss = vm::dismissQuote,
                onConfirm = vm::escalate,
            )
        }
        state.escalationFailure?.let {
            EscalationFailureDialog(it, onDeliverSelf = vm::deliverSelf, onTryAgain = vm::retryEscalation, onDismiss = vm::dismissEscalationFailure)
        }
        // Shown while the state holds a card action secret.
        if (state.cardActionSecret != null) {
            CardActionRequiredDialog(
                isPreparing = state.isPreparingVerify,
                onVerify = vm::verifyCard,
                onDeliverSelf = vm::deliverSelf,
                onDismiss = vm::dismissCardAction,
            )
        }
        val lockReason = order.courierEscalationLockReason
        // Needs both the flag and a reason, so the dialog hides if the lock reason becomes null
        // even while `showLocked` stays true.
        if (showLocked && lockReason != null) CourierLockedDialog(lockReason) { showLocked = false }
        val card = state.sandboxCard
        // Shown only while the flag is set and the state holds a sandbox card.
        if (showCardPicker && card != null) {
            TestCardPickerDialog(card, busy = state.isSwitchingTestCard, onPick = vm::setSandboxCard, onDismiss = { showCardPicker = false })
        }
        if (showEmail) {
            EmailReceiptDialog(
                customerEmail = order.customerEmail,
                state = state.emailReceiptState,
                onSend = vm::sendReceipt,
                onDismiss = { showEmail = false; vm.resetEmailReceipt() },
            )
        }
        // Always composed, with visibility passed in. The body names the refundable remainder: for
        // example, a total of 2500 with 500 refunded shows 2000, formatted by the store locale.
        ManagerPinDialog(
            visible = showRefundPin,
            title = stringResource(R.string.order_detail_refund_title),
            body = stringResource(R.string.order_detail_refund_body, LocalStoreLocale.current.formatMoney(order.total - order.refundedAmount)),
            onAuthorize = { authorizeRefund(vm, it) },
            onAuthorized = { token -> showRefundPin = false; vm.refundOrder(token) },
            onCancel = { showRefundPin = false },
        )
    }

    // Handled outside the loaded-order check. The callback turns a `Completed` result into true
    // and any other result into false.
    state.pendingCardAction?.let { action ->
        val launcher = rememberPaymentLauncher(
            publishableKey = action.publishableKey,
            callback = { result -> vm.onCardActionResult(result is PaymentResult.Completed) },
        )
        // Keyed on the client secret, so each new secret launches the next action once and
        // recomposition does not repeat it.
        LaunchedEffect(action.clientSecret) { handleNextActionForPendingCard(launcher, action) }
    }

    val walkthrough = LocalWalkthroughManager.current
    // Restarts only when a different walkthrough manager is provided.
    LaunchedEffect(walkthrough) { autoStartWalkthrough(walkthrough) }
    val tourScreen by walkthrough.currentScreen.collectAsState()
    val tourStep by walkthrough.currentStep.collectAsState()
    // The callbacks are remembered per manager, so recomposition does not hand the dialog new
    // lambdas.
    WalkthroughDialog(
        visible = tourScreen == "order_detail",
        steps = WalkthroughContent.stepsForScreen("order_detail"),
        step = tourStep,
        onNext = remember(walkthrough) { walkthroughNext(walkthrough) },
        onSkip = remember(walkthrough) { walkthroughSkip(walkthrough) },
    )
}

/** The detail list: status, courier payment, notes and the receipt, then the [extra] blocks. */
@Composable
internal fun DetailScroll(
    order: OrderDto,
    isLoadingItems: Boolean,
    now: State<Instant>,
    isDispatching: Boolean,
    onDispatch: () -> Unit,
    onMoveCourierDispatch: (Int) -> Unit,
    extra: LazyListScope.() -> Unit,
) {
    LazyColumn(
        contentPadding = PaddingValues(horizontal = Spacing.listHorizontal, vertical = Spacing.md),
        verticalArrangement = Arrangement.spacedBy(Spacing.blockGap),
    ) {
        item {
            // The item helpers return a function of the item scope, which is called here with
            // `this`. The ready-by time shows only for confirmed or preparing orders.
            DetailScrollStatusItem(
                order = order,
                now = now,
                showReadyBy = order.status in setOf("confirmed", "preparing"),
                courierPromoted = isCourierStatusPromoted(order),
                onDispatch = onDispatch,
                onMoveCourierDispatch = onMoveCourierDispatch,
                isDispatching = isDispatching,
            )(this)
        }
        // The payment-pending banner is added only when the order carries one.
        order.courierPaymentPending?.let { pending -> item { DetailScrollPendingBannerItem(pending)(this) } }
        // Special instructions, order notes and delivery notes appear in that order, one item
        // each, and null or blank notes are skipped.
        listOfNotNull(order.specialInstructions, order.orderNotes, order.deliveryNotes).filter { it.isNotBlank() }.forEach { note ->
            item { DetailScrollNoteItem(note)(this) }
        }
        // The cancellation part of the detail block shows only for cancelled or rejected orders.
        item {
            DetailScrollDetailItem(
                order = order,
                isLoadingItems = isLoadingItems,
                payment = paymentState(order),
                showCancellation = order.status == "cancelled" || order.status == "rejected",
            )(this)
        }
        // Caller-supplied items always come after the built-in blocks.
        extra()
    }
}

/** E-mail receipt, running behind (with its minutes) and the whole-order refund. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DetailActions(
    order: OrderDto,
    emailEnabled: Boolean,
    runningBehindEnabled: Boolean,
    onEmailReceipt: () -> Unit,
    onRunningBehind: (Int) -> Unit,
    onRefund: () -> Unit,
) {
    // For example, a total of 1000 with 1000 refunded leaves 0, so no refund is offered whatever
    // the payment status.
    val refundable = order.total - order.refundedAmount > 0 && order.paymentStatus in setOf("paid", "partially_refunded")
    val canRunBehind = runningBehindEnabled && order.status in setOf("confirmed", "preparing")
    // With nothing to offer, no empty row is laid out.
    if (!emailEnabled && !refundable && !canRunBehind) return
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        if (emailEnabled) OutlinedButton(onClick = onEmailReceipt) { Text(stringResource(R.string.order_detail_email_receipt)) }
        if (canRunBehind) {
            Box {
                // Each composition of this box keeps its own open flag, and the flag controls only
                // this menu.
                var open by remember { mutableStateOf(false) }
                OutlinedButton(onClick = { open = true }) { Text(stringResource(R.string.order_detail_running_behind)) }
                DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                    // One item per preset; a pick closes the menu first, then reports the minutes.
                    RUNNING_BEHIND_MINUTES.forEach { minutes ->
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.order_detail_running_behind_minutes, minutes), fontSize = FontSize.label) },
                            onClick = { open = false; onRunningBehind(minutes) },
                        )
                    }
                }
            }
        }
        if (refundable) OutlinedButton(onClick = onRefund) { Text(stringResource(R.string.order_detail_refund)) }
    }
}
