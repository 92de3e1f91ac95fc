package `is`.spatula.merchant.feature.takeover

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.locale.LocalStoreLocale
import `is`.spatula.merchant.ui.components.bounceClick
import `is`.spatula.merchant.ui.theme.border as borderColor
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import java.time.Instant

private val CourierWash = Color(0xFF4338CA)

/**
 * Decision card for a courier takeover. The caller owns all state: it supplies the dialed minutes
 * and the derived times, and receives every change through the callbacks. While `accepting` is
 * true, every control is disabled.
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
                    // Disabled at 1 and the plus button at 180, so stepping keeps the value inside
                    // 1..180 once it is there. Each press moves by one minute. Values from the
                    // chips below are not checked against this range.
                    StepButton(
                        Icons.Filled.Remove,
                        stringResource(R.string.takeover_minus_five),
                        !accepting && minutes > 1,
                        compact,
                    ) { onMinutes(minutes - 1) }
                    // A minimum width keeps the step buttons from shifting as the number changes
                    // between one and three digits.
                    Row(
                        modifier = Modifier.widthIn(min = if (compact) 104.dp else 150.dp),
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
                    ) {
                        // Tabular figures give every digit the same width, so the number does not
                        // jitter while stepping.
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
                    // `suggested` is shown as given. The label only displays the default prep time
                    // and allowance it came from.
                    BreakdownRow(
                        stringResource(R.string.takeover_courier_suggested, defaultPrepTimeMinutes, allowance),
                        "$suggested ${stringResource(R.string.takeover_min_label)}",
                        compact,
                    )
                    // Uses the same format string as the stacked summary. The time goes in the
                    // value column, so the label's argument is left blank.
                    BreakdownRow(
                        stringResource(R.string.takeover_courier_ready_at, ""),
                        storeLocale.formatTime(readyAt),
                        compact,
                    )
                    // An exhaustive `when` over the enum, so adding a `PickupLeadSource` value
                    // will not compile until it has a label.
                    val leadSourceLabel = when (pickupLeadSource) {
                        PickupLeadSource.LIVE -> R.string.takeover_courier_pickup_lead_live
                        PickupLeadSource.STORE -> R.string.takeover_courier_pickup_lead_store
                        PickupLeadSource.DEFAULT -> R.string.takeover_courier_pickup_lead_default
                        PickupLeadSource.UNKNOWN -> R.string.takeover_courier_pickup_lead_unknown
                    }
                    // A null lead shows an em dash instead of a number.
                    BreakdownRow(
                        stringResource(R.string.takeover_courier_pickup_lead) + " \u00b7 " + stringResource(leadSourceLabel),
                        pickupLeadMinutes?.let { "$it ${stringResource(R.string.takeover_min_label)}" } ?: "\u2014",
                        compact,
                    )
                    BreakdownRow(
                        stringResource(R.string.takeover_courier_dispatched_at, ""),
                        when {
                            // Null is checked first, so a missing dispatch time shows a dash even
                            // when `dispatchImmediately` is set.
                            dispatchAt == null -> "\u2014"
                            dispatchImmediately -> stringResource(R.string.takeover_asap)
                            else -> storeLocale.formatTime(dispatchAt)
                        },
                        compact,
                        true,
                    )
                    if (payment != null) {
                        // Any billing method other than the three listed, including an unexpected
                        // one, falls back to the payout label.
                        val paymentLabel = when (payment.billingMethod) {
                            "payto" -> R.string.takeover_uber_row_payto
                            "self" -> R.string.takeover_uber_row_self
                            "card" -> R.string.takeover_uber_row_card
                            else -> R.string.takeover_uber_row_payout
                        }
                        BreakdownRow(
                            stringResource(paymentLabel),
                            when {
                                // Loading wins over a known cost, so a cost from an earlier quote
                                // is hidden while a new one loads.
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

            // Side by side, the breakdown takes all width left over after the stepper. Stacked,
            // the stepper is centred above the summary and breakdown.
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
                // In the stacked layout, a payment error replaces the schedule summary. Side by
                // side, there is no summary, and the error appears below the row instead.
                if (payment?.error != null) {
                    PaymentError(payment.error, compact)
                } else {
                    // With no dispatch time, only the ready time is shown. For immediate dispatch,
                    // only the immediate sentence is shown. Otherwise, ready and dispatch times
                    // are joined on one line and a second line explains that dispatch is derived.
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

            // The side-by-side counterpart of the stacked error check above.
            if (sideBySide) {
                payment?.error?.let { PaymentError(it, compact) }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp),
            ) {
                // Chips share the width equally. A chip is active when its value equals `minutes`,
                // so duplicate options would all highlight, and an empty list leaves an empty row.
                minuteOptions.forEach { option ->
                    val active = option == minutes
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(if (compact) 40.dp else 52.dp)
                            .bounceClick(!accepting, 0.94f, onClick = { onMinutes(option) })
                            .clip(RoundedCornerShape(999.dp))
                            .background(if (active) CourierWash else surfaceRaised)
                            .border(1.5.dp, if (active) CourierWash else borderColor, RoundedCornerShape(999.dp)),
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
                // A spinner replaces the check mark while an accept is in flight.
                if (accepting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.5.dp,
                    )
                } else {
                    Icon(Icons.Filled.Check, null, Modifier.size(20.dp), tint = Color.White)
                }
                // Accept goes first. Then a known courier cost makes the button show the amount to
                // pay, and otherwise it shows the minutes.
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
            // Gated like Accept: a paid quote without a cost blocks dispatching now as well.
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
            // Details is only offered in the wide stacked layout. The compact and side-by-side
            // layouts keep just Dispatch now and Reject.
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

        // Shown only when the caller supplies a handler.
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
