/*
 * Builds the confirmation and follow-up dialogs for handing an order to a courier, plus the
 * function that picks a suggested driver dispatch time. CourierEscalationDialog derives a net cost
 * and a pickup lead from the quote, asks suggestedDriverTime for a dispatch instant, and renders
 * the cost, ETA, dispatch summary and billing disclosure; its buttons report either that instant
 * or null to onConfirm. EscalationFailureDialog and CardActionRequiredDialog are separate dialogs
 * for when escalation fails or the card payment needs verification. None of them keep screen
 * state: the caller passes in the progress flags, and the dialogs only remember press-interaction
 * sources and the computed dispatch time. While a progress flag is set, the dialog blocks outside
 * dismissal and ignores or disables its buttons.
 */
package `is`.spatula.merchant.feature.orderdetail

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.locale.LocalStoreLocale
import `is`.spatula.merchant.core.network.models.CourierQuoteDto
import `is`.spatula.merchant.ui.components.pressScale
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Sizes
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.border
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.successDeep
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import `is`.spatula.merchant.ui.theme.textTertiary
import `is`.spatula.merchant.ui.theme.warningStrong
import java.time.Instant

/** Used when the quote has no positive pickup lead. */
private const val DEFAULT_PICKUP_LEAD_MINUTES = 10

/** A suggested driver time must be at least this far in the future. */
private const val MIN_AHEAD_SECONDS = 2 * 60L

/** Confirmation shown before handing an order to a courier. When a delivery fee is known, the
 *  courier cost, the fee kept and the resulting net cost are shown separately.
 *
 *  @param priceChanged shows a price-changed warning above the cost.
 *  @param isEscalating while the courier handoff is in flight; blocks dismissal and confirm taps
 *         and shows a spinner in the confirm button. */
@Composable
fun CourierEscalationDialog(
    quote: CourierQuoteDto,
    deliveryFeeCents: Int,
    priceChanged: Boolean,
    isEscalating: Boolean,
    readyAt: Instant?,
    onDismiss: () -> Unit,
    onConfirm: (driverAt: Instant?) -> Unit,
) {
    // The store locale formats every money amount here, and also the times shown in
    // DriverDispatchSummary.
    val locale = LocalStoreLocale.current
    // The net cost is clamped so it never shows as negative. For example, a cost of 850 cents with
    // a 1000 cent fee gives -150, which becomes 0.
    val netCents = (quote.costCents - deliveryFeeCents).coerceAtLeast(0)
    // A missing, zero or negative lead from the quote falls back to 10 minutes. For example, a
    // lead of 0 makes the suggestion readyAt minus 10 minutes.
    val pickupLeadMinutes = quote.pickupLeadMinutes?.takeIf { it > 0 }
        ?: DEFAULT_PICKUP_LEAD_MINUTES
    // Keyed on readyAt and the lead, so Instant.now() is sampled only when one of those changes.
    // Recompositions therefore keep the same suggestion instead of recomputing it against a later
    // clock.
    val dispatchAt = remember(readyAt, pickupLeadMinutes) {
        suggestedDriverTime(readyAt = readyAt, leadMinutes = pickupLeadMinutes, now = Instant.now())
    }
    // A back press or outside tap is swallowed while the handoff is in flight, so the dialog
    // cannot disappear under a pending request.
    AlertDialog(
        onDismissRequest = { if (!isEscalating) onDismiss() },
        confirmButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Secondary action (border, no fill, so it never out-weighs the confirm): hands off
                // without the suggested driver time.
                if (dispatchAt != null) {
                    // The same remembered source feeds pressScale and the button, so the scale
                    // effect follows this button's own presses across recompositions.
                    val driverTimeSource = remember { MutableInteractionSource() }
                    // Appears only when a suggested time exists. Confirming with null hands off
                    // without that time. The onClick guard and the enabled flag both stop taps
                    // during escalation.
                    OutlinedButton(
                        onClick = { if (!isEscalating) onConfirm(null) },
                        modifier = Modifier.pressScale(driverTimeSource).height(Sizes.buttonHeight),
                        shape = Radius.buttonShape,
                        border = BorderStroke(1.5.dp, warningStrong),
                        enabled = !isEscalating,
                        interactionSource = driverTimeSource,
                    ) { Text(stringResource(R.string.takeover_action_driver_time)) }
                }
                // The confirm button gets its own remembered interaction source, kept separate
                // from the secondary button's, so each button scales only on its own presses.
                val confirmSource = remember { MutableInteractionSource() }
                // Passes the suggested time, or null when there is none, in which case this is the
                // only action. It has no enabled flag, so the onClick guard alone stops repeat
                // taps while the spinner shows.
                Button(
                    onClick = { if (!isEscalating) onConfirm(dispatchAt) },
                    modifier = Modifier.pressScale(confirmSource).height(Sizes.buttonHeight),
                    shape = Radius.buttonShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = warningStrong,
                        contentColor = Color.White,
                    ),
                    interactionSource = confirmSource,
                ) {
                    // During escalation the label is replaced by a small white spinner on the same
                    // warning-colored fill.
                    if (isEscalating) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(
                            stringResource(R.string.hybrid_quote_confirm),
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isEscalating) {
                // Cancel calls onDismiss directly and is disabled while escalating, matching the
                // guarded onDismissRequest.
                Text(stringResource(R.string.common_cancel))
            }
        },
        title = { Text(stringResource(R.string.hybrid_quote_title)) },
        text = {
            Column(
                // Scroll so the action buttons stay reachable when a fee row + estimate + driver
                // summary stack taller than the dialog.
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A changed price gets a warning line above the cost.
                if (priceChanged) {
                    // The warning uses the warning color, sitting above whichever cost layout
                    // follows.
                    Text(
                        stringResource(R.string.hybrid_price_changed),
                        color = warningStrong,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 18.sp,
                    )
                    Spacer(Modifier.height(Spacing.md))
                }

                // With a delivery fee, break the cost down to the net cost; otherwise show the
                // plain courier cost.
                if (deliveryFeeCents > 0) {
                    // Breakdown example: a cost of 1800 cents and a fee of 500 cents show 1800,
                    // then −500, then a net of 1300.
                    CostRow(
                        label = stringResource(R.string.hybrid_quote_courier_cost),
                        value = locale.formatMoney(quote.costCents),
                    )
                    Spacer(Modifier.height(Spacing.sm))
                    // The fee is shown as a deduction, prefixed with the Unicode minus sign rather
                    // than a hyphen, in the success color.
                    CostRow(
                        label = stringResource(R.string.hybrid_quote_your_fee_kept),
                        value = "\u2212" + locale.formatMoney(deliveryFeeCents),
                        color = successDeep,
                    )
                    Spacer(Modifier.height(Spacing.md))
                    // A full-width, 1 dp box in the border color serves as the divider above the
                    // net total.
                    Box(Modifier.fillMaxWidth().height(1.dp).background(border))
                    Spacer(Modifier.height(Spacing.md))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        // The net cost label and its amount sit at opposite ends of one row.
                        Text(
                            stringResource(R.string.hybrid_quote_net_cost),
                            color = textPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The net amount gets the largest type in this branch, because it is the
                        // figure the merchant actually pays.
                        Text(
                            locale.formatMoney(netCents),
                            color = textPrimary,
                            fontSize = 26.sp,
                            lineHeight = 30.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                    }
                } else {
                    // A fee of zero or below lands here: a small caps-style label, the full
                    // courier cost in large type, then a billing note.
                    Text(
                        stringResource(R.string.hybrid_quote_courier_cost),
                        color = textTertiary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 0.5.sp,
                    )
                    Spacer(Modifier.height(Spacing.xs))
                    Text(
                        locale.formatMoney(quote.costCents),
                        color = textPrimary,
                        fontSize = 30.sp,
                        lineHeight = 34.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    // Keeps the billing note visually attached to the large cost figure above it.
                    Spacer(Modifier.height(Spacing.xs))
                    // The billing note appears only in this no-fee branch.
                    Text(
                        stringResource(R.string.hybrid_quote_billing_note),
                        color = textSecondary,
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                    )
                }
                // The ETA line is omitted when the quote's ETA is zero or negative.
                if (quote.etaMinutes > 0) {
                    Spacer(Modifier.height(Spacing.sm))
                    Text(
                        stringResource(R.string.hybrid_quote_eta, quote.etaMinutes),
                        color = textSecondary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 18.sp,
                    )
                }

                Spacer(Modifier.height(Spacing.lg))
                // Card billing is detected only by an exact "card" match; any other value,
                // including null, gets no charged-now note.
                DriverDispatchSummary(
                    readyAt = readyAt,
                    dispatchAt = dispatchAt,
                    isCardBilling = quote.billingMethod == "card",
                )

                Spacer(Modifier.height(Spacing.md))
                // The estimate note is shown in every case, whatever the cost branch or billing
                // method.
                Text(
                    stringResource(R.string.hybrid_quote_estimate_note),
                    color = textTertiary,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
                // Billing-mode disclosure keyed off the quote's billing method.
                Spacer(Modifier.height(Spacing.xs))
                // The disclosure text comes from billingCopyRes, so an unrecognized billing method
                // still shows a line.
                Text(
                    stringResource(billingCopyRes(quote.billingMethod)),
                    color = textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        },
        containerColor = surfaceRaised,
    )
}

/** One label/value row in the cost breakdown. */
@Composable
private fun CostRow(label: String, value: String, color: Color = textPrimary) {
    // The label sits at the start and the value at the end. Only the value's color can change, as
    // with the fee-kept row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, color = textSecondary, fontSize = 13.sp, lineHeight = 18.sp)
        Text(value, color = color, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** One-line billing disclosure keyed off the quote `billing_method`. Pure display mapping — an
 *  unknown/absent method falls back to the Connect wording. */
private fun billingCopyRes(billingMethod: String?): Int = when (billingMethod) {
    "card" -> R.string.hybrid_bill_card
    "self" -> R.string.hybrid_bill_self
    "payto" -> R.string.hybrid_bill_payto
    else -> R.string.hybrid_bill_connect
}

/** Error shown when escalation fails. Retryable failures offer "Try again"; every failure offers
 *  delivering the order yourself. */
@Composable
fun EscalationFailureDialog(
    failure: OrderDetailViewModel.EscalationFailure,
    onDeliverSelf: () -> Unit,
    onTryAgain: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Dismissal is always allowed here, since no request is pending while this dialog shows.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val deliverSelfSource = remember { MutableInteractionSource() }
            Button(
                onClick = onDeliverSelf,
                modifier = Modifier.pressScale(deliverSelfSource).height(Sizes.buttonHeight),
                shape = Radius.buttonShape,
                colors = ButtonDefaults.buttonColors(containerColor = primary, contentColor = Color.White),
                interactionSource = deliverSelfSource,
            ) { Text(stringResource(R.string.hybrid_fail_deliver_self)) }
        },
        dismissButton = {
            if (failure.retryable) {
                // The dismiss slot is left empty when the failure isn't retryable, leaving
                // deliver-yourself as the only button.
                TextButton(onClick = onTryAgain) { Text(stringResource(R.string.hybrid_fail_try_again)) }
            }
        },
        title = { Text(stringResource(R.string.hybrid_fail_title)) },
        text = {
            Text(
                failure.message,
                color = textSecondary,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        },
        containerColor = surfaceRaised,
    )
}

/** Shown when the card payment needs verification. The exits are verifying the card or delivering
 *  the order yourself; the dialog can't be dismissed while verification is being prepared. */
@Composable
fun CardActionRequiredDialog(
    isPreparing: Boolean,
    onVerify: () -> Unit,
    onDeliverSelf: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The same guards as the escalation dialog apply: outside dismissal and Verify are ignored
    // while isPreparing is true.
    AlertDialog(
        onDismissRequest = { if (!isPreparing) onDismiss() },
        confirmButton = {
            val verifySource = remember { MutableInteractionSource() }
            Button(
                onClick = { if (!isPreparing) onVerify() },
                modifier = Modifier.pressScale(verifySource).height(Sizes.buttonHeight),
                shape = Radius.buttonShape,
                colors = ButtonDefaults.buttonColors(containerColor = primary, contentColor = Color.White),
                interactionSource = verifySource,
            ) {
                // While preparing, Verify shows a spinner in place of its label, as the escalation
                // confirm button does.
                if (isPreparing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        stringResource(R.string.hybrid_action_verify),
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDeliverSelf, enabled = !isPreparing) {
                // The deliver-yourself exit is disabled while preparing, so the dialog can't be
                // left until preparation finishes.
                Text(stringResource(R.string.hybrid_fail_deliver_self))
            }
        },
        title = { Text(stringResource(R.string.hybrid_fail_action_required_title)) },
        text = { Text(stringResource(R.string.hybrid_fail_action_required_body)) },
        containerColor = surfaceRaised,
    )
}

/** Suggested driver dispatch time: `readyAt` minus the pickup lead, floored to the minute. Null
 *  without `readyAt`, or when the result would be less than [MIN_AHEAD_SECONDS] ahead of [now]. */
fun suggestedDriverTime(
    readyAt: Instant?,
    leadMinutes: Int,
    now: Instant,
): Instant? {
    // With no ready time there is nothing to subtract from, so no suggestion is made.
    val ready = readyAt ?: return null
    // Example: readyAt of 12:30:45 with a 10-minute lead gives 12:20:45, which the floor below
    // turns into 12:20:00.
    val atMs = ready.minusSeconds(leadMinutes * 60L)
    // Floor to the minute.
    val dispatchAt = Instant.ofEpochSecond(atMs.epochSecond - (atMs.epochSecond % 60))
    // Too soon to leave a future dispatch time? No suggestion — caller shows "dispatch now".
    return if (dispatchAt.isBefore(now.plusSeconds(MIN_AHEAD_SECONDS))) null else dispatchAt
}

/** Ready and dispatch times for the courier dialog, or an immediate-dispatch line when there is no
 *  suggested time. Card billing adds a note that the courier is charged now. */
@Composable
private fun DriverDispatchSummary(readyAt: Instant?, dispatchAt: Instant?, isCardBilling: Boolean) {
    val locale = LocalStoreLocale.current
    // Checking readyAt as well lets it be formatted below as non-null. Either value being missing
    // falls back to the dispatch-immediately line.
    if (dispatchAt == null || readyAt == null) {
        Text(
            stringResource(R.string.takeover_courier_dispatch_immediately),
            color = textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 19.sp,
        )
        return
    }
    // The ready and dispatch labels are joined on one line with a middle dot between them.
    val readyLabel = stringResource(R.string.takeover_courier_ready_at, locale.formatTime(readyAt))
    val dispatchLabel = stringResource(R.string.takeover_courier_dispatched_at, locale.formatTime(dispatchAt))
    Text(
        "$readyLabel · $dispatchLabel",
        color = textPrimary,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 19.sp,
    )
    // A secondary line explains how the dispatch time was derived. It appears only when a
    // suggested time exists.
    Text(
        stringResource(R.string.takeover_courier_dispatch_derived),
        color = textSecondary,
        fontSize = 13.sp,
        lineHeight = 18.sp,
    )
    // Card billing adds a third line noting the charge happens now. It is shown only alongside a
    // suggested time, never with the dispatch-immediately line.
    if (isCardBilling) {
        Spacer(Modifier.height(Spacing.xs))
        Text(
            stringResource(R.string.hybrid_driver_time_charged_now),
            color = textTertiary,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
    }
}
