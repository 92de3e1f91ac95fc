/*
 * Shows a ringing full-screen alert for one incoming order and turns the merchant's taps into
 * accept, reject, decline or view callbacks. The picked minutes, the accept and reject flags, the
 * dialog visibility, the courier switch and the elapsed seconds are all remembered against
 * order.id, so a different order starts fresh. Accept taps and the auto-accept countdown both go
 * through newOrderAcceptAction, and the reject dialog's confirm goes through newOrderRejectAction.
 * Each of them sets a busy flag before launching its delayed callback, and that flag both disables
 * the buttons and halts the countdown. Each action button stops the player before it calls back.
 */
package `is`.spatula.merchant.feature.takeover

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.locale.LocalStoreLocale
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.notifications.NotificationSoundPlayer
import `is`.spatula.merchant.ui.components.formatMinSec
import `is`.spatula.merchant.ui.components.parseIsoOrNull
import `is`.spatula.merchant.ui.theme.Breakpoints
import `is`.spatula.merchant.ui.theme.darkBackground
import `is`.spatula.merchant.ui.theme.darkSurface10
import `is`.spatula.merchant.ui.theme.darkSurface80
import `is`.spatula.merchant.ui.theme.successStrong
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Seconds left before an order accepts itself, [elapsedSeconds] after the countdown started; null
 * when auto-accept is off (a timeout of 0 or less). Never below 0: at 0 the order is accepted.
 */
internal fun autoAcceptSecondsLeft(timeoutSeconds: Int, elapsedSeconds: Int): Int? =
    if (timeoutSeconds <= 0) null else (timeoutSeconds - elapsedSeconds).coerceAtLeast(0)

/**
 * Accept tap: ignored while an accept is already under way; otherwise stops the alert
 * ([onCancel]) and hands the picked minutes on after the press animation.
 */
internal fun newOrderAcceptAction(
    isScheduled: Boolean,
    onCancel: () -> Unit,
    scope: CoroutineScope,
    accepting: MutableState<Boolean>,
    minutes: MutableState<Int>,
    showCourierChoice: Boolean,
    onAcceptWithCourier: ((String, Int) -> Unit)?,
    order: OrderDto,
    onAccept: (String, Int) -> Unit,
    deliverByCourier: MutableState<Boolean>,
) {
    // The flag check comes first, so a second tap, or the countdown reaching 0 after a tap, does
    // nothing; this function never sets the flag back to false.
    if (accepting.value) return
    // The alert stops before the flag flips, so the sound ends on the tapping frame even though
    // the accept callback itself comes later.
    onCancel()
    // Setting accepting changes a key of the countdown effect, which restarts it and makes it
    // return at once; it also disables both the accept and reject buttons.
    accepting.value = true
    // The coroutine runs in the caller's composition scope, so it is cancelled if the takeover
    // leaves composition first; minutes.value is read inside it, when the coroutine starts
    // running.
    scope.launch {
        handleAcceptAfterDelay(minutes.value, isScheduled, showCourierChoice, onAcceptWithCourier, order, onAccept, deliverByCourier)
    }
}

/** Reject confirm: closes the dialog and sends [reason] once, however often it is tapped. */
internal fun newOrderRejectAction(
    scope: CoroutineScope,
    rejecting: MutableState<Boolean>,
    showReject: MutableState<Boolean>,
    reason: String,
    onReject: (String, String) -> Unit,
    order: OrderDto,
) {
    // Repeated confirm taps stop here, so onReject fires at most once for this remembered flag.
    if (rejecting.value) return
    rejecting.value = true
    // The dialog closes before the callback; since rejecting is already true, the countdown effect
    // restarted by showReject changing returns at once instead of resuming auto-accept.
    showReject.value = false
    scope.launch { handleConfirmRejectAfterDelay(onReject, order, reason) }
}

/**
 * Full-screen alert for a new (or scheduled) order: it rings until handled. The merchant picks the
 * prep minutes and accepts, accepts with a ready time ([onAcceptAt]), hands a delivery to a courier
 * ([onAcceptAndDispatch]), rejects with a reason, opens the order, or puts the alert away
 * ([onDecline]). With [autoAcceptTimeoutSeconds] above 0 the order accepts itself when the
 * countdown runs out.
 */
@Composable
fun NewOrderTakeover(
    order: OrderDto,
    etaMinutes: Int?,
    autoAcceptTimeoutSeconds: Int,
    defaultPrepTime: Int,
    prepPresets: List<Int>,
    notificationSound: String,
    notificationVolume: Int,
    onAccept: (String, Int) -> Unit,
    onDecline: (String) -> Unit,
    onViewOrder: (String) -> Unit,
    onReject: (String, String) -> Unit,
    player: NotificationSoundPlayer,
    onAcceptAt: ((String, Int) -> Unit)? = null,
    showTimeOnScreen: Boolean = true,
    onAcceptAndDispatch: ((Int) -> Unit)? = null,
    busyChipMinutes: Int? = null,
    busyExtraMinutes: Int = 0,
) {
    // The store locale formats the ready time, the scheduled date and the money total below.
    val locale = LocalStoreLocale.current
    val scope = rememberCoroutineScope()
    val isScheduled = order.isScheduled
    // Busy mode lengthens every prep time the store quotes.
    val minutes = remember(order.id) { mutableStateOf(if (isScheduled) 0 else defaultPrepTime + busyExtraMinutes) }
    val accepting = remember(order.id) { mutableStateOf(false) }
    val rejecting = remember(order.id) { mutableStateOf(false) }
    val showReject = remember(order.id) { mutableStateOf(false) }
    val deliverByCourier = remember(order.id) { mutableStateOf(false) }
    // Counts seconds ticked rather than seconds left, so a paused countdown resumes where it
    // stopped, and a changed timeout applies to the same elapsed count.
    val elapsed = remember(order.id) { mutableIntStateOf(0) }
    // The courier switch appears only for unscheduled deliveries, and only when a dispatch
    // callback exists.
    val showCourierChoice = onAcceptAndDispatch != null && order.orderType == "delivery" && !isScheduled
    // Shared by the accept button and the countdown. onAcceptAndDispatch takes only minutes, so it
    // is wrapped into the (id, minutes) shape with the id dropped; when it is null the wrapper is
    // null too.
    val accept = {
        newOrderAcceptAction(
            isScheduled, player::stopAll, scope, accepting, minutes, showCourierChoice,
            onAcceptAndDispatch?.let { dispatch -> { _: String, mins: Int -> dispatch(mins) } },
            order, onAccept, deliverByCourier,
        )
    }

    // Keyed on order.id, so a new order restarts the ringtone with this call's sound and volume;
    // the disposable is handed the same player.
    DisposableEffect(order.id) {
        player.playRepeating(notificationSound, notificationVolume)
        NewOrderTakeoverSoundDisposable(player)
    }
    // One tick a second; the count holds while the reject dialog is open and ends with an accept or a reject.
    val secondsLeft = autoAcceptSecondsLeft(autoAcceptTimeoutSeconds, elapsed.intValue)
    // Keyed on whether auto-accept is on rather than on secondsLeft itself, so the per-second
    // recomposition does not restart the loop. Opening the dialog or setting either flag cancels
    // the loop, and closing the dialog starts it again from the stored elapsed count.
    LaunchedEffect(order.id, secondsLeft == null, showReject.value, accepting.value, rejecting.value) {
        if (showReject.value || accepting.value || rejecting.value) return@LaunchedEffect
        while (true) {
            // The timeout is re-read each pass. A timeout of 30 counts 30, 29 … 1 and reaches 0
            // after 30 ticks; a timeout of 0 gives null and the loop ends.
            val left = autoAcceptSecondsLeft(autoAcceptTimeoutSeconds, elapsed.intValue) ?: return@LaunchedEffect
            // accept() sets accepting, which changes a key and cancels this effect; the return
            // ends the loop in any case.
            if (left == 0) return@LaunchedEffect accept()
            // The tick is counted after the delay, so each number stays on screen for a full
            // second before it drops.
            delay(1_000)
            elapsed.intValue++
        }
    }

    Box(Modifier.fillMaxSize().background(darkBackground)) {
        BoxWithConstraints(Modifier.fillMaxSize().padding(16.dp)) {
            // Below the two-column breakpoint the title shrinks from 28 to 22 sp.
            val compact = maxWidth < Breakpoints.twoColumn
            // The column is capped at TAKEOVER_CONTENT_MAX_WIDTH and centred, so wide screens keep
            // one narrow column.
            Column(
                Modifier.fillMaxHeight().widthIn(max = TAKEOVER_CONTENT_MAX_WIDTH).fillMaxWidth().align(Alignment.TopCenter),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The title picks the scheduled or the new-order template and inserts the
                    // order type's label.
                    Text(
                        stringResource(
                            if (isScheduled) R.string.takeover_scheduled_order else R.string.takeover_new_order,
                            stringResource(orderTypeLabel(order.orderType)),
                        ),
                        color = Color.White,
                        fontSize = if (compact) 22.sp else 28.sp,
                        fontWeight = FontWeight.Black,
                        modifier = Modifier.weight(1f),
                    )
                    // The countdown text is hidden when auto-accept is off or when the store hides
                    // times.
                    if (secondsLeft != null && showTimeOnScreen) {
                        Text(
                            stringResource(R.string.takeover_auto_accept_in, formatMinSec(secondsLeft.toLong())),
                            color = darkSurface80,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // The close icon only puts the alert away: the sound stops and onDecline gets
                    // the id, with no reject reason sent.
                    IconButton(onClick = { player.stopAll(); onDecline(order.id) }) {
                        Icon(Icons.Filled.Close, stringResource(R.string.takeover_later), tint = Color.White)
                    }
                }
                // Weight 1 gives the panel the leftover height, so the controls stay at the
                // bottom.
                OrderPanel(order, null, compact, Modifier.weight(1f).fillMaxWidth())
                if (isScheduled) {
                    // When parseIsoOrNull returns null, no date line is shown.
                    parseIsoOrNull(order.scheduledFor)?.let {
                        Text(stringResource(R.string.takeover_scheduled_for, locale.formatDateTime(it)), color = Color.White, fontSize = 16.sp)
                    }
                } else {
                    // The chips are the presets plus the current pick and the busy chip, with
                    // values of 0 or less dropped, duplicates merged and the rest sorted. Presets
                    // 10, 15 and 20 with a pick of 25 and a busy chip of 25 give 10, 15, 20, 25,
                    // so any pick above 0 always has its own chip.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        (prepPresets + listOfNotNull(minutes.value, busyChipMinutes)).filter { it > 0 }.distinct().sorted().forEach { m ->
                            TakeoverChip(stringResource(R.string.takeover_minutes, m), minutes.value == m, { minutes.value = m })
                        }
                    }
                    if (showTimeOnScreen) {
                        // The ready time is computed from the clock at each composition: a pick of
                        // 20 minutes adds 1200 seconds to now. It refreshes whenever the screen
                        // recomposes, for example on each countdown tick.
                        val readyAt = locale.formatTime(Instant.now().plusSeconds(minutes.value * 60L))
                        // The drive suffix is empty when no ETA is known.
                        val drive = etaMinutes?.let { " \u00b7 " + stringResource(R.string.takeover_drive_minutes, it) }.orEmpty()
                        Text(stringResource(R.string.takeover_ready_at, readyAt) + drive, color = darkSurface80, fontSize = 14.sp)
                    }
                    if (showCourierChoice) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(R.string.takeover_send_courier), color = Color.White, fontSize = 16.sp, modifier = Modifier.weight(1f))
                            Switch(checked = deliverByCourier.value, onCheckedChange = { deliverByCourier.value = it })
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Reject only stops the sound and opens the dialog; the reason is sent from
                    // the dialog. The button is disabled once an accept is under way.
                    TakeoverButton(stringResource(R.string.takeover_reject_short), rejectFill, { player.stopAll(); showReject.value = true }, Modifier.weight(1f), enabled = !accepting.value)
                    TakeoverButton(stringResource(R.string.takeover_view), darkSurface10, { player.stopAll(); onViewOrder(order.id) }, Modifier.weight(1f))
                    // The 2:1:1 weights make accept the largest target; its label shows the
                    // minutes only for unscheduled orders.
                    TakeoverButton(
                        if (isScheduled) stringResource(R.string.action_accept_short) else stringResource(R.string.takeover_accept_minutes, minutes.value),
                        successStrong, accept, Modifier.weight(2f), enabled = !accepting.value && !rejecting.value,
                    )
                }
                // Accept-at skips newOrderAcceptAction and its delay. It sets accepting itself,
                // which also halts the countdown, then calls back at once with at least 1 minute,
                // so a pick of 0 is sent as 1.
                if (onAcceptAt != null && !isScheduled) {
                    TakeoverButton(
                        stringResource(R.string.takeover_accept_at),
                        darkSurface10,
                        { accepting.value = true; player.stopAll(); onAcceptAt(order.id, minutes.value.coerceAtLeast(1)) },
                        Modifier.fillMaxWidth(),
                        enabled = !accepting.value && !rejecting.value,
                    )
                }
            }
        }
        // This dialog covers the single order; dismissing only hides it, which lets the countdown
        // resume.
        if (showReject.value) {
            RejectConfirm(
                count = 1,
                formattedTotal = formatMoney(order.total, locale),
                onConfirm = { reason -> newOrderRejectAction(scope, rejecting, showReject, reason, onReject, order) },
                onDismiss = { showReject.value = false },
            )
        }
    }
}

/** Label of an order type; unknown types read as pickup. */
internal fun orderTypeLabel(orderType: String): Int = when (orderType) {
    "delivery" -> R.string.order_type_delivery
    "dine_in" -> R.string.order_type_dine_in
    else -> R.string.order_type_pickup
}
