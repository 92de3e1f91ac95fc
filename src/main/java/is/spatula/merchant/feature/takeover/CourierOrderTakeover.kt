/*
 * Renders the full-screen takeover for a delivery carried by a courier service: the merchant dials
 * a food-ready time, then accepts, dispatches now, rejects, opens the details or declines.
 * CourierOrderTakeover holds the per-order state (dialed minutes, busy, reject dialog, rejecting,
 * reject note), keyed by order id. It derives the ready and dispatch times from that state and
 * hands them to DecisionPanel, which sits beside or below OrderPanel. Taps come back through the
 * private handlers. When a dispatch-confirm callback exists they go to acceptOrderCallback, which
 * needs a loaded courier cost; otherwise they set busy and launch the delayed accept or dispatch
 * in the screen's coroutine scope. The repeating alert sound starts with each order, except in the
 * hybrid case, and is stopped before the order is handed on.
 */
package `is`.spatula.merchant.feature.takeover

import androidx.compose.runtime.MutableState
import `is`.spatula.merchant.core.network.models.OrderDto
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.components.TestBadge
import `is`.spatula.merchant.ui.components.bounceClick
import `is`.spatula.merchant.ui.theme.darkSurface10
import `is`.spatula.merchant.ui.theme.darkSurface20
import `is`.spatula.merchant.ui.theme.darkSurface60
import `is`.spatula.merchant.ui.theme.darkSurface80
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.ui.res.pluralStringResource
import `is`.spatula.merchant.core.locale.LocalStoreLocale
import java.util.Locale
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import `is`.spatula.merchant.ui.theme.border as borderColor
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.vector.ImageVector
import `is`.spatula.merchant.ui.theme.error
import `is`.spatula.merchant.ui.theme.textTertiary
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import `is`.spatula.merchant.core.notifications.NotificationSoundPlayer
import `is`.spatula.merchant.ui.components.parseIsoOrNull
import `is`.spatula.merchant.ui.theme.Breakpoints
import `is`.spatula.merchant.ui.theme.Radius

// State readers and writers used by the takeover screen, and the handlers for accept,
// dispatch, dismiss and reject.

private fun readEtaMinutes(state: MutableState<Int>): Int = state.value

/**
 * Writes go straight into the state without clamping; the stepper keeps its own 1 to 180 bounds,
 * and acceptOrderCallback raises anything below 1 to 1 when it reads the value.
 */
private fun setEtaMinutes(state: MutableState<Int>, value: Int) {
  state.value = value
}

private fun readShowReject(state: MutableState<Boolean>): Boolean = state.value

/**
 * Only the reject button writes true, and it stops the alert sound first; confirming or dismissing
 * the dialog writes false, which removes the overlay on the next composition.
 */
private fun writeShowReject(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

/**
 * Busy gates the non-hybrid accept and dispatch handlers so a second tap is ignored. Together with
 * the payment's paying flag, it also disables the decision panel and the deliver-myself button.
 */
private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readNote(state: MutableState<String>): String = state.value

/**
 * handleConfirmReject checks this flag, so a second confirmation while the first rejection is in
 * flight launches nothing.
 */
private fun readRejecting(state: MutableState<Boolean>): Boolean = state.value

private fun writeRejecting(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun acceptOrderCallback(
  onAccept: ((orderId: String, etaMinutes: Int, prepAt: Instant?) -> Unit)?,
  paymentUi: UberPaymentUi?,
  onBeforeAccept: () -> Unit,
  etaMinutes: Int?,
  order: OrderDto,
  etaState: MutableState<Int>,
  isNow: Boolean,
) {
  // Three guards run in order. With no confirm callback there is nothing to call. While a payment
  // is in progress the tap is dropped. Without a known courier cost the tap is also dropped, and a
  // null paymentUi lands here too, because its costCents reads as null.
  if (onAccept == null) return
  if (paymentUi?.paying == true) return
  if (paymentUi?.costCents == null) return
  // The sound stops only after all three guards pass, so a blocked tap leaves the alert ringing.
  onBeforeAccept()
  // The dialed minutes are read once, and values below 1 become 1. prepAt pins when preparation
  // should start, measured as the extra minutes dialed beyond the original ETA. With 25 dialed and
  // an ETA of 10, prepAt is now plus 15 minutes and is kept. With 10 dialed and an ETA of 10, the
  // result is now, which is not more than 60 seconds ahead, so prepAt is null. In practice the
  // dialed value must exceed the ETA by at least two minutes to produce a time.
  val snapshot = readEtaMinutes(etaState).coerceAtLeast(1)
  // Compute prepAt only for "later" accepts where we know the original ETA.
  val prepAt: Instant? =
    if (isNow || etaMinutes == null) null
    else
      Instant.now()
        .plusSeconds(((snapshot - etaMinutes) * 60L))
        .takeIf { it.isAfter(Instant.now().plusSeconds(60)) }
  // The order id, the clamped minutes and the optional prep time go out together. For a Dispatch
  // now tap, isNow is true, so prepAt is always null.
  onAccept(order.id, snapshot, prepAt)
}

/**
 * Accept tap. In the hybrid case, where onAcceptOrder is set, the work goes through
 * onDispatchChanged(false) and the payment guards in acceptOrderCallback; busy is not touched
 * there. Otherwise the tap proceeds only when busy is false.
 */
private fun handleAcceptClick(
  onAcceptOrder: ((orderId: String, etaMinutes: Int, prepAt: Instant?) -> Unit)?,
  onDispatchChanged: (Boolean) -> Unit,
  onBeforeAccept: () -> Unit,
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  acceptAction: (String, Int) -> Unit,
  order: OrderDto,
  etaState: MutableState<Int>,
) {
  if (onAcceptOrder != null) {
    onDispatchChanged(false)
  } else if (!readBusy(busy)) {
    // The sound stops and busy is set before the coroutine is launched, so any tap arriving while
    // acceptAfterDelay runs finds busy true and does nothing.
    onBeforeAccept()
    writeBusy(busy, true)
    scope.launch { acceptAfterDelay(acceptAction, order, etaState) }
  }
}

/**
 * Dispatch-now tap. It mirrors handleAcceptClick, but the hybrid path passes true, meaning no
 * pinned prep time. The non-hybrid path launches dispatchNowAfterDelay with the
 * accept-and-dispatch action.
 */
private fun handleDispatchNowClick(
  onAcceptOrder: ((orderId: String, etaMinutes: Int, prepAt: Instant?) -> Unit)?,
  onDispatchChanged: (Boolean) -> Unit,
  onBeforeAccept: () -> Unit,
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  acceptAction: (String, Int) -> Unit,
  order: OrderDto,
  etaState: MutableState<Int>,
) {
  if (onAcceptOrder != null) {
    onDispatchChanged(true)
  } else if (!readBusy(busy)) {
    // Same order as the accept path: silence the alert, mark busy, then launch, so repeat taps are
    // swallowed by the busy check.
    onBeforeAccept()
    writeBusy(busy, true)
    scope.launch { dispatchNowAfterDelay(acceptAction, order, etaState) }
  }
}

/**
 * onDismiss runs before the navigation callback. Here it is the sound player's stopAll, so the
 * alert is silenced before the order view opens.
 */
private fun dismissAndSelect(onDismiss: () -> Unit, onSelect: (String) -> Unit, order: OrderDto) {
  onDismiss()
  onSelect(order.id)
}

/**
 * Reject confirmation. A blank or whitespace-only note is replaced by fallbackNote. rejecting is
 * set before the launch, so a double confirm sends only one rejection.
 */
private fun handleConfirmReject(
  scope: CoroutineScope,
  rejecting: MutableState<Boolean>,
  noteState: MutableState<String>,
  fallbackNote: String,
  rejectAction: (String, String) -> Unit,
  order: OrderDto,
) {
  if (readRejecting(rejecting)) return
  val note = readNote(noteState).ifBlank { fallbackNote }
  writeRejecting(rejecting, true)
  scope.launch { confirmRejectAfterDelay(rejectAction, order, note) }
}

// Lays out the courier line: the shipping icon, the courier badge, the short code,
// the test badge, the ASAP tag and the deliver-myself button.
@Composable
private fun CourierKicker(
    dto: OrderDto,
    compact: Boolean,
    onDeliverMyself: (() -> Unit)? = null,
    disabled: Boolean = false,
) {
    // The badge text shrinks first when space runs out. The short code and badges keep their size,
    // and when the deliver-myself button is present a weighted spacer pushes it to the row's end.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.LocalShipping,
            contentDescription = null,
            modifier = Modifier.size(if (compact) 22.dp else 26.dp),
            tint = Color.White,
        )
        // weight with fill false lets this text take at most the leftover width and ellipsise,
        // rather than pushing the code and badges off the row.
        Text(
            text = stringResource(R.string.takeover_courier_badge),
            color = Color.White,
            fontSize = if (compact) 16.sp else 22.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        // A null or blank short code shows no chip at all.
        dto.shortCode?.takeIf { it.isNotBlank() }?.let { code ->
            Text(
                text = code,
                color = Color.White,
                fontSize = if (compact) 12.sp else 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(darkSurface20)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }
        if (dto.isTest) TestBadge()
        // The ASAP pill appears only in the roomy layout; compact screens drop it to save width.
        if (!compact) {
            Row(
                modifier = Modifier
                    .clip(shape = Radius.pillShape)
                    .background(darkSurface10)
                    .padding(horizontal = 12.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Schedule, null, Modifier.size(14.dp), tint = darkSurface80)
                Text(stringResource(R.string.takeover_asap), color = darkSurface80, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
        }
        // The button appears only when a deliver-myself callback is given. When disabled, the
        // border and text dim to darkSurface60 and the click is turned off.
        if (onDeliverMyself != null) {
            Spacer(Modifier.weight(1f))
            Box(
                modifier = Modifier
                    .bounceClick(enabled = !disabled, onClick = onDeliverMyself)
                    .clip(shape = Radius.pillShape)
                    .border(
                        width = 1.5.dp,
                        color = if (disabled) darkSurface60 else Color.White,
                        shape = Radius.pillShape,
                    )
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                Text(
                    text = stringResource(R.string.takeover_courier_deliver_myself),
                    color = if (disabled) darkSurface60 else Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}

// Order panel: customer, total, address, notes, items and order number.
@Composable
internal fun OrderPanel(
    dto: OrderDto,
    unitNumber: Int?,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    // The store locale formats the total and the item prices, so amounts follow the store's
    // settings rather than the device's.
    val locale = LocalStoreLocale.current
    val scrollState = rememberScrollState()
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(if (compact) 14.dp else 18.dp))
            .background(darkSurface10)
            .padding(if (compact) 12.dp else 18.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank customer name falls back to the guest label.
                Text(
                    text = dto.customerName.takeIf { it.isNotBlank() } ?: stringResource(R.string.takeover_guest),
                    color = Color.White,
                    fontSize = if (compact) 18.sp else 26.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The loyalty badge appears only for customers with a positive order count.
                if (dto.customerOrderCount > 0) {
                    Spacer(Modifier.height(4.dp))
                    LoyalCustomerBadge(dto.customerOrderCount)
                }
            }
            Text(
                text = formatMoney(dto.total, locale),
                color = Color.White,
                fontSize = if (compact) 18.sp else 26.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // The address block appears only for a non-blank delivery address. This screen always
        // passes a null unit number.
        dto.deliveryAddress?.address?.takeIf { it.isNotBlank() }?.let { address ->
            DeliveryAddressBlock(address = address, unitNumber = unitNumber)
        }

        // Blank special instructions produce no banner.
        dto.specialInstructions?.takeIf { it.isNotBlank() }?.let { note ->
            OrderNoteBanner(note = note)
        }

        // The plural form is chosen by the display item count. It is uppercased with Locale.ROOT,
        // so the casing does not change with the device language.
        Text(
            text = pluralStringResource(R.plurals.order_item_count, dto.displayItemCount, dto.displayItemCount).uppercase(Locale.ROOT),
            color = darkSurface80,
            fontSize = if (compact) 11.sp else 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp,
        )

        // This box takes all the height the other rows leave. The items scroll inside it, so the
        // order number below stays pinned at the bottom.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // With no items, a small spacer keeps the scroll area from collapsing to nothing.
                if (dto.items.isNotEmpty()) {
                    InlineItemsList(items = dto.items, locale = locale, premium = !compact)
                } else {
                    Spacer(Modifier.height(8.dp))
                }
            }

            // Hint that more items are hidden below the fold.
            if (scrollState.canScrollForward) {
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .clip(RoundedCornerShape(8.dp))
                        .background(darkSurface20)
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Filled.ExpandMore,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(14.dp),
                    )
                    Text(
                        text = stringResource(R.string.takeover_more_items),
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp,
                    )
                }
            }
        }

        // The footer line shows the order number through a formatted string resource.
        Text(
            text = stringResource(R.string.takeover_order_number, dto.orderNumber),
            color = darkSurface60,
            fontSize = 11.sp,
        )
    }
}

/**
 * Right-hand panel of the takeover, showing the food-ready stepper, the schedule breakdown, the
 * preset chips and the action buttons. It holds no state of its own. minutes, the ready and
 * dispatch times, and the payment come from the caller, and every tap goes back through the
 * callbacks. accepting disables every control, and Accept and Dispatch now stay locked while a
 * payment exists without a cost. sideBySide puts the stepper next to the breakdown. Otherwise they
 * stack, the summary or payment error sits between them, and the upper part scrolls.
 */
@Composable
private fun DecisionPanel(
    modifier: Modifier,
    compact: Boolean,
    minutes: Int,
    suggested: Int,
    defaultPrepTimeMinutes: Int,
    allowance: Int,
    minuteOptions: List<Int>,
    readyAt: Instant,
    dispatchAt: Instant?,
    dispatchImmediately: Boolean,
    pickupLeadMinutes: Int?,
    pickupLeadSource: PickupLeadSource,
    accepting: Boolean,
    onMinutes: (Int) -> Unit,
    onAccept: () -> Unit,
    onDispatchNow: () -> Unit,
    onReject: () -> Unit,
    onShowDetails: () -> Unit,
    onSelfAccept: (() -> Unit)? = null,
    payment: UberPaymentUi? = null,
    sideBySide: Boolean = false,
) {
    val storeLocale = LocalStoreLocale.current
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(if (compact) 14.dp else 18.dp))
            .background(surfaceRaised)
            .padding(
                horizontal = if (compact) 14.dp else 24.dp,
                vertical = if (compact) 12.dp else 20.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 14.dp),
    ) {
        // Stacked layouts scroll the upper part so the action buttons stay in view.
        Column(
            modifier = if (sideBySide) Modifier else Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Filled.LocalShipping, null, Modifier.size(if (compact) 14.dp else 18.dp), tint = CourierWash)
                Text(
                    stringResource(R.string.takeover_food_ready_in),
                    color = textSecondary,
                    fontSize = if (compact) 10.sp else 13.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.5.sp,
                )
            }

            // Minute stepper: minus, the dialed number with its unit, plus.
            val stepper: @Composable () -> Unit = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(if (compact) 14.dp else 20.dp),
                ) {
                    // The minus button steps down one minute and stops at 1. From 1 it is
                    // disabled, so the dial never reaches zero.
                    StepButton(
                        Icons.Filled.Remove,
                        stringResource(R.string.takeover_minus_five),
                        !accepting && minutes > 1,
                        compact,
                    ) { onMinutes(minutes - 1) }
                    // The minimum width keeps the minus and plus buttons from shifting as the
                    // number goes from one to three digits. Tabular figures below keep each digit
                    // the same width.
                    Row(
                        modifier = Modifier.widthIn(min = if (compact) 104.dp else 150.dp),
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
                    ) {
                        Text(
                            text = minutes.toString(),
                            color = textPrimary,
                            fontSize = if (compact) 60.sp else 88.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = (-3).sp,
                            lineHeight = if (compact) 60.sp else 88.sp,
                            style = TextStyle(fontFeatureSettings = "tnum"),
                        )
                        Text(
                            text = stringResource(R.string.takeover_min_label),
                            modifier = Modifier.padding(bottom = if (compact) 8.dp else 14.dp),
                            color = textSecondary,
                            fontSize = (if (compact) 16 else 24).sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // The plus button steps up one minute and stops at 180, the same ceiling used
                    // for the suggested time. At 180 it is disabled.
                    StepButton(
                        Icons.Filled.Add,
                        stringResource(R.string.takeover_plus_five),
                        !accepting && minutes < 180,
                        compact,
                    ) { onMinutes(minutes + 1) }
                }
            }

            // Schedule breakdown: suggestion, ready time, pickup lead, dispatch time and courier cost.
            val breakdown: @Composable (Modifier) -> Unit = { m ->
                Column(
                    modifier = m
                        .clip(RoundedCornerShape(12.dp))
                        .background(surfaceInset)
                        .padding(
                            horizontal = if (compact) 10.dp else 14.dp,
                            vertical = if (compact) 8.dp else 12.dp,
                        ),
                    verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 8.dp),
                ) {
                    // The label carries the base prep time and the per-item allowance; the amount
                    // is their clamped sum. For example, a base of 15 plus an 8-minute allowance
                    // shows 23.
                    BreakdownRow(
                        stringResource(R.string.takeover_courier_suggested, defaultPrepTimeMinutes, allowance),
                        "$suggested ${stringResource(R.string.takeover_min_label)}",
                        compact,
                    )
                    // An empty format argument leaves the time out of the label, because the time
                    // sits in the amount column. BreakdownRow trims any trailing separator the
                    // format leaves behind.
                    BreakdownRow(
                        stringResource(R.string.takeover_courier_ready_at, ""),
                        storeLocale.formatTime(readyAt),
                        compact,
                    )
                    // This when is used as a value with no else branch, so any new lead source
                    // needs its own label here before the code compiles.
                    val leadSourceLabel = when (pickupLeadSource) {
                        PickupLeadSource.LIVE -> R.string.takeover_courier_pickup_lead_live
                        PickupLeadSource.STORE -> R.string.takeover_courier_pickup_lead_store
                        PickupLeadSource.DEFAULT -> R.string.takeover_courier_pickup_lead_default
                        PickupLeadSource.UNKNOWN -> R.string.takeover_courier_pickup_lead_unknown
                    }
                    // An unknown pickup lead shows an em dash in place of minutes.
                    BreakdownRow(
                        stringResource(R.string.takeover_courier_pickup_lead) + " \u00b7 " + stringResource(leadSourceLabel),
                        pickupLeadMinutes?.let { "$it ${stringResource(R.string.takeover_min_label)}" } ?: "\u2014",
                        compact,
                    )
                    // When the ready time minus the lead is not after now, dispatch is immediate
                    // and the row reads ASAP. Without a dispatch time the row shows a dash.
                    BreakdownRow(
                        stringResource(R.string.takeover_courier_dispatched_at, ""),
                        when {
                            dispatchAt == null -> "\u2014"
                            dispatchImmediately -> stringResource(R.string.takeover_asap)
                            else -> storeLocale.formatTime(dispatchAt)
                        },
                        compact,
                        true,
                    )
                    if (payment != null) {
                        // Any billing method other than the three named ones, including an
                        // unrecognised value, gets the payout label.
                        val paymentLabel = when (payment.billingMethod) {
                            "payto" -> R.string.takeover_uber_row_payto
                            "self" -> R.string.takeover_uber_row_self
                            "card" -> R.string.takeover_uber_row_card
                            else -> R.string.takeover_uber_row_payout
                        }
                        BreakdownRow(
                            stringResource(paymentLabel),
                            when {
                                // A pending quote shows an ellipsis. A known cost is formatted
                                // with the store's currency; anything else shows a dash.
                                payment.loading -> "\u2026"
                                payment.costCents != null -> storeLocale.formatMoney(payment.costCents)
                                else -> "\u2014"
                            },
                            compact,
                            true,
                        )
                    }
                }
            }

            // The wide arrangement puts the stepper and breakdown in one row, with the breakdown
            // taking the leftover width.
            if (sideBySide) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 16.dp),
                ) {
                    stepper()
                    breakdown(Modifier.weight(1f))
                }
            } else {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    stepper()
                }
                // In the stacked arrangement a payment error takes the place of the schedule
                // summary, so the merchant sees why Accept is locked.
                if (payment?.error != null) {
                    PaymentError(payment.error, compact)
                } else {
                    // Three cases. With no dispatch time only the ready time shows. With an
                    // immediate dispatch only the dispatch-immediately text shows. Otherwise the
                    // ready and dispatch times are joined by a dot, and a second line says the
                    // dispatch time is derived.
                    val scheduleSummary = when {
                        dispatchAt == null -> stringResource(
                            R.string.takeover_courier_ready_at,
                            storeLocale.formatTime(readyAt),
                        )
                        dispatchImmediately -> stringResource(R.string.takeover_courier_dispatch_immediately)
                        else -> stringResource(
                            R.string.takeover_courier_ready_at,
                            storeLocale.formatTime(readyAt),
                        ) + " \u00b7 " + stringResource(
                            R.string.takeover_courier_dispatched_at,
                            storeLocale.formatTime(dispatchAt),
                        ) + "\n" + stringResource(R.string.takeover_courier_dispatch_derived)
                    }
                    Text(
                        scheduleSummary,
                        modifier = Modifier.fillMaxWidth(),
                        color = textSecondary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        lineHeight = 19.sp,
                    )
                }
                breakdown(Modifier.fillMaxWidth())
            }

            // The side-by-side arrangement has no summary slot, so its payment error goes below
            // the stepper row instead.
            if (sideBySide) {
                payment?.error?.let { PaymentError(it, compact) }
            }

            // Each preset gets an equal share of the width. The chip whose value equals the dialed
            // minutes is drawn filled, and a tap sets the minutes to that preset.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp),
            ) {
                minuteOptions.forEach { option ->
                    val active = option == minutes
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(if (compact) 40.dp else 52.dp)
                            .bounceClick(!accepting, 0.94f, onClick = { onMinutes(option) })
                            .clip(Radius.pillShape)
                            .background(if (active) CourierWash else surfaceRaised)
                            .border(1.5.dp, if (active) CourierWash else borderColor, Radius.pillShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = option.toString(),
                            color = if (active) Color.White else textPrimary,
                            fontSize = if (compact) 14.sp else 18.sp,
                            fontWeight = if (active) FontWeight.Black else FontWeight.Bold,
                        )
                    }
                }
            }
        }

        // Accept is locked while a paid courier quote has no cost yet.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (compact) 52.dp else 60.dp)
                .bounceClick(
                    !accepting && (payment == null || payment.costCents != null),
                    0.97f,
                    onClick = onAccept,
                )
                .clip(RoundedCornerShape(16.dp))
                .background(CourierWash),
            contentAlignment = Alignment.Center,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (accepting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.5.dp,
                    )
                } else {
                    Icon(Icons.Filled.Check, null, Modifier.size(20.dp), tint = Color.White)
                }
                // The label follows the same priority as the enabling logic. While accepting it
                // shows the progress text. With a cost it shows accept-and-pay with the amount,
                // and otherwise it shows accept with the dialed minutes.
                Text(
                    when {
                        accepting -> stringResource(R.string.takeover_btn_accepting)
                        payment?.costCents != null -> stringResource(
                            R.string.takeover_btn_accept_pay,
                            LocalStoreLocale.current.formatMoney(payment.costCents),
                        )
                        else -> stringResource(R.string.takeover_btn_accept_ready, minutes)
                    },
                    color = Color.White,
                    fontSize = if (compact) 16.sp else 18.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 10.dp),
        ) {
            // Dispatch now shares Accept's lock: off while accepting, and off while a payment
            // exists whose cost is still unknown.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(if (compact) 44.dp else 52.dp)
                    .bounceClick(
                        !accepting && (payment == null || payment.costCents != null),
                        onClick = onDispatchNow,
                    )
                    .clip(RoundedCornerShape(14.dp))
                    .background(surfaceRaised)
                    .border(1.5.dp, CourierWash, RoundedCornerShape(14.dp)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                Icon(Icons.Filled.LocalShipping, null, Modifier.size(16.dp), tint = CourierWash)
                Spacer(Modifier.width(7.dp))
                Text(
                    stringResource(R.string.takeover_dispatch_now),
                    color = CourierWash,
                    fontSize = if (compact) 13.sp else 15.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                )
            }
            // The details button appears only in the roomy stacked layout. In compact or
            // side-by-side layouts only Dispatch now and Reject share this row.
            if (!compact && !sideBySide) {
                Row(
                    modifier = Modifier
                        .height(52.dp)
                        .bounceClick(!accepting, onClick = onShowDetails)
                        .clip(RoundedCornerShape(14.dp))
                        .background(surfaceInset)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    Icon(Icons.Filled.Visibility, null, Modifier.size(16.dp), tint = textPrimary)
                    Spacer(Modifier.width(7.dp))
                    Text(
                        stringResource(R.string.takeover_details),
                        color = textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // Reject keeps a fixed width and ignores the payment state; only an accept in progress
            // disables it.
            Row(
                modifier = Modifier
                    .width(if (compact) 100.dp else 150.dp)
                    .height(if (compact) 44.dp else 52.dp)
                    .bounceClick(!accepting, onClick = onReject)
                    .clip(RoundedCornerShape(14.dp))
                    .background(rejectFill),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                Icon(Icons.Filled.Close, null, Modifier.size(16.dp), tint = Color.White)
                Spacer(Modifier.width(7.dp))
                Text(
                    stringResource(R.string.takeover_reject_short),
                    color = Color.White,
                    fontSize = if (compact) 13.sp else 15.sp,
                    fontWeight = FontWeight.Black,
                )
            }
        }

        // The text-only deliver-myself button appears only when a self-accept callback is given.
        if (onSelfAccept != null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (compact) 40.dp else 44.dp)
                    .bounceClick(!accepting, onClick = onSelfAccept),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(R.string.takeover_courier_deliver_myself),
                    color = CourierWash,
                    fontSize = if (compact) 13.sp else 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Deep indigo used for the whole takeover background, the Accept button, the active preset and the
 * accented amounts.
 */
private val CourierWash = Color(0xFF4338CA)

/**
 * Pale tint behind the step buttons while they can be pressed.
 */
private val CourierAccentSoft = Color(0xFFEEF0FF)

@Composable
// Circular step button: 72 dp (56 dp when small). Soft accent fill and accent
// icon while usable, inset fill and dim icon otherwise. Bounces on press.
private fun StepButton(
    icon: ImageVector,
    description: String,
    usable: Boolean,
    small: Boolean,
    onClick: () -> Unit,
) {
    val size = if (small) 56.dp else 72.dp
    Box(
        Modifier
            .size(size)
            .bounceClick(enabled = usable, pressedScale = 0.9f, onClick = onClick)
            .clip(CircleShape)
            .background(if (usable) CourierAccentSoft else surfaceInset),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            contentDescription = description,
            tint = if (usable) CourierWash else textTertiary,
            modifier = Modifier.size(if (small) 26.dp else 30.dp),
        )
    }
}

@Composable
// One label/amount line of the payment breakdown.
private fun BreakdownRow(label: String, amount: String, compact: Boolean, accentAmount: Boolean = false) {
    // Strip trailing "·" separators and spaces from the label.
    val clean = label.trim().trimEnd('·', ' ')
    // The label takes the remaining width and ellipsises, so the amount keeps
    // its natural width.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Trimming runs before layout. A label like "  Ready at · " first loses its outer spaces,
        // then the trailing dot and space, and shows as "Ready at".
        Text(
            clean, color = textSecondary, fontSize = if (compact) 11.sp else 14.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        Spacer(Modifier.width(8.dp))
        // Tabular figures keep amounts and times in fixed-width digits, so the right edge lines up
        // from row to row.
        Text(
            amount,
            color = if (accentAmount) CourierWash else textPrimary,
            fontSize = if (compact) 11.sp else 14.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            style = TextStyle(fontFeatureSettings = "tnum"),
        )
    }
}

/**
 * The payment error text is centred at full width in the theme's error colour.
 */
@Composable
private fun PaymentError(message: String, compact: Boolean) {
    Text(
        message,
        color = error,
        fontSize = if (compact) 12.sp else 14.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        lineHeight = if (compact) 16.sp else 19.sp,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * A delivery a courier service carries for the store (not a marketplace's own courier): the
 * courier takeover decides it.
 */
fun isCourierTakeoverOrder(order: OrderDto): Boolean =
    order.orderType == "delivery" && order.courierControlled && order.deliveryFulfillmentMode == "courier"

/**
 * Takeover for a courier delivery, and for a store delivery the merchant hands to a courier (the
 * hybrid case: [onDispatchConfirm] is set and [uberPayment] carries the quote). The merchant dials
 * the food-ready minutes; the courier's dispatch time follows from [pickupLeadMinutes]. Accept
 * books the courier for that time, Dispatch now sends it at once, Deliver myself
 * ([onDismissDispatch]) goes back to a plain accept.
 */
@Composable
fun CourierOrderTakeover(
    order: OrderDto,
    etaMinutes: Int?,
    defaultPrepTime: Int,
    prepPerItemMinutes: Int,
    prepPresets: List<Int>,
    pickupLeadMinutes: Int?,
    leadSource: PickupLeadSource,
    useAutomanualPickupSurface: Boolean,
    notificationSound: String,
    notificationVolume: Int,
    onAccept: (String, Int) -> Unit,
    onAcceptAndDispatch: (String, Int) -> Unit,
    onDecline: (String) -> Unit,
    onViewOrder: (String) -> Unit,
    onReject: (String, String) -> Unit,
    player: NotificationSoundPlayer,
    showTimeOnScreen: Boolean = true,
    chosenPrepMinutes: Int? = null,
    onDismissDispatch: (() -> Unit)? = null,
    uberPayment: UberPaymentUi? = null,
    onDispatchConfirm: ((String, Int, Instant?) -> Unit)? = null,
) {
    // The coroutine scope is tied to this composable, so the delayed accept, dispatch and reject
    // coroutines are cancelled if the takeover leaves composition.
    val storeLocale = LocalStoreLocale.current
    val scope = rememberCoroutineScope()
    // Every item adds its allowance to the store's base prep time.
    val allowance = prepPerItemMinutes * order.displayItemCount
    // The sum is clamped to 1..180, the same range as the stepper. A base of 15 with 4 items at 2
    // minutes each gives 23. A base of 170 with 20 minutes of allowance is cut to 180.
    val suggested = (defaultPrepTime + allowance).coerceIn(1, 180)
    // Keying on order.id resets the dial when a new order appears. chosenPrepMinutes wins over the
    // suggestion, but it is read only on the first composition for each order.
    val etaState = remember(order.id) { mutableStateOf(chosenPrepMinutes ?: suggested) }
    // The reject dialog, busy, rejecting and note states share that key, so a new order always
    // starts with a closed dialog and an idle screen.
    val showReject = remember(order.id) { mutableStateOf(false) }
    val busy = remember(order.id) { mutableStateOf(false) }
    val rejecting = remember(order.id) { mutableStateOf(false) }
    val note = remember(order.id) { mutableStateOf("") }
    val stop: () -> Unit = player::stopAll
    // The hybrid sheet follows a new-order takeover that already rang.
    DisposableEffect(order.id) {
        // In the hybrid case the sound has already rung, so it is not started again.
        // SoundPlayerDisposable is the effect's result, and its dispose runs when the order id
        // changes or the screen leaves composition.
        if (onDispatchConfirm == null) player.playRepeating(notificationSound, notificationVolume)
        SoundPlayerDisposable(player)
    }
    // Reading the state here subscribes this composable. Each dial change recomposes it and
    // recomputes the ready and dispatch times.
    val minutes = readEtaMinutes(etaState)
    // The current time is read during composition, so the shown ready and dispatch times move only
    // when the screen recomposes, for example after a minute change.
    val now = Instant.now()
    val readyAt = now.plusSeconds(minutes * 60L)
    // Without timed allocation the courier service picks its own pickup, so no dispatch time shows.
    val dispatchAt = pickupLeadMinutes?.takeUnless { useAutomanualPickupSurface }?.let { readyAt.minusSeconds(it * 60L) }
    // The hybrid accept (Accept or Dispatch now) goes through the payment step with a pinned time.
    val onDispatchChanged: (Boolean) -> Unit = { isNow ->
        acceptOrderCallback(onDispatchConfirm, uberPayment, stop, etaMinutes, order, etaState, isNow)
    }
    Box(Modifier.fillMaxSize().background(CourierWash)) {
        BoxWithConstraints(Modifier.fillMaxSize().padding(16.dp)) {
            // Two columns need the breakpoint width. A screen is compact when it is narrow or
            // under 600 dp tall, so a wide but short tablet in landscape still uses the smaller
            // sizes.
            val wide = maxWidth >= Breakpoints.twoColumn
            val compact = !wide || maxHeight < 600.dp
            // The panel is built once as a lambda, so the wide and narrow arrangements pass only
            // their own size modifier.
            val panel: @Composable (Modifier) -> Unit = { m ->
                DecisionPanel(
                    modifier = m,
                    compact = compact,
                    minutes = minutes,
                    suggested = suggested,
                    defaultPrepTimeMinutes = defaultPrepTime,
                    allowance = allowance,
                    minuteOptions = prepPresets,
                    readyAt = readyAt,
                    dispatchAt = dispatchAt,
                    dispatchImmediately = dispatchAt != null && !dispatchAt.isAfter(now),
                    pickupLeadMinutes = pickupLeadMinutes,
                    pickupLeadSource = leadSource,
                    accepting = readBusy(busy) || uberPayment?.paying == true,
                    onMinutes = { setEtaMinutes(etaState, it) },
                    onAccept = { handleAcceptClick(onDispatchConfirm, onDispatchChanged, stop, scope, busy, onAccept, order, etaState) },
                    onDispatchNow = {
                        handleDispatchNowClick(onDispatchConfirm, onDispatchChanged, stop, scope, busy, onAcceptAndDispatch, order, etaState)
                    },
                    onReject = { stop(); writeShowReject(showReject, true) },
                    onShowDetails = { dismissAndSelect(stop, onViewOrder, order) },
                    payment = uberPayment,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        // Deliver myself is disabled under the same conditions as the panel, so it
                        // cannot race an accept or payment already underway.
                        CourierKicker(order, compact, onDismissDispatch, disabled = readBusy(busy) || uberPayment?.paying == true)
                    }
                    if (showTimeOnScreen) {
                        // An unparseable or missing creation time shows no time rather than
                        // failing.
                        parseIsoOrNull(order.createdAt)?.let {
                            Text(storeLocale.formatTime(it), color = darkSurface80, fontSize = 15.sp, modifier = Modifier.padding(horizontal = 8.dp))
                        }
                    }
                    // The close icon appears only outside the hybrid case. It stops the alert,
                    // then declines the order by id.
                    if (onDismissDispatch == null) {
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = stringResource(R.string.takeover_later),
                            tint = Color.White,
                            modifier = Modifier.size(40.dp).bounceClick { stop(); onDecline(order.id) }.padding(8.dp),
                        )
                    }
                }
                // In the wide arrangement the order panel and the decision panel split the
                // height-filling row 1 to 1.3. The narrow arrangement stacks them, splitting the
                // height 0.8 to 1.2.
                if (wide) {
                    Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        OrderPanel(order, null, compact, Modifier.weight(1f).fillMaxHeight())
                        panel(Modifier.weight(1.3f).fillMaxHeight())
                    }
                } else {
                    OrderPanel(order, null, compact, Modifier.weight(0.8f).fillMaxWidth())
                    panel(Modifier.weight(1.2f).fillMaxWidth())
                }
            }
        }
        // The dialog is the last child of the outer box, so it draws over the whole takeover,
        // including its padding.
        if (readShowReject(showReject)) {
            // On confirm, the chosen reason is stored, the dialog closes, and the shared reject
            // handler runs. The apiValue of the last reject reason in the list is the fallback
            // when the reason is blank.
            RejectConfirm(
                count = 1,
                formattedTotal = formatMoney(order.total, storeLocale),
                onConfirm = { reason ->
                    note.value = reason
                    writeShowReject(showReject, false)
                    handleConfirmReject(scope, rejecting, note, rejectReasons.last().apiValue, onReject, order)
                },
                onDismiss = { writeShowReject(showReject, false) },
            )
        }
    }
}
