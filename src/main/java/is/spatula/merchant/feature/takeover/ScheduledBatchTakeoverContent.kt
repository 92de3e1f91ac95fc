/*
 * Renders the full-screen takeover that lists scheduled orders and lets the merchant accept or
 * reject them one at a time or all at once. ScheduledBatchTakeoverContent holds the orders, the
 * callbacks and two MutableState values owned by the caller, and its invoke composable draws a
 * header, a lazy grid of order cards and a bottom bar of bulk actions. Taps only set those states
 * or call back out. Reading the states during composition is what shows the matching
 * RejectConfirm, whose confirm clears the state before it passes the reason on. Both bulk actions
 * call silence before their callback.
 */
package `is`.spatula.merchant.feature.takeover

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.locale.StoreLocale
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.ui.components.bounceClick
import `is`.spatula.merchant.ui.theme.Breakpoints
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Sizes
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.statusScheduledBg
import `is`.spatula.merchant.ui.theme.statusScheduled
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import `is`.spatula.merchant.ui.theme.textTertiary
import `is`.spatula.merchant.ui.theme.error
import `is`.spatula.merchant.ui.theme.successStrong

/**
 * The caller owns showRejectAll and rejectTarget, so dialog visibility is driven by the caller's
 * state. Because invoke reads their values while composing, each write from a tap or a dialog
 * makes this content recompose. total is taken as given and is only formatted here, never derived
 * from orders.
 */
internal class ScheduledBatchTakeoverContent(
    private val orders: List<OrderDto>,
    private val storeLocale: StoreLocale,
    private val total: Int,
    private val showRejectAll: MutableState<Boolean>,
    private val silence: () -> Unit,
    private val onRejectAll: (List<String>, String) -> Unit,
    private val onLoadOrder: suspend (String) -> OrderDto?,
    private val onAcceptOrder: (String) -> Unit,
    private val rejectTarget: MutableState<OrderDto?>,
    private val onAcceptAll: (List<String>) -> Unit,
    private val onRejectOrder: (String, String) -> Unit,
) {
    /**
     * Must be called from inside a BoxWithConstraints, since the layout width and the centered
     * alignment both come from that scope.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Widths at or above the breakpoint switch to two cards per row. Anything narrower uses
        // one card per row.
        val twoColumn =
            boxScope.maxWidth >= Breakpoints.twoColumn
        val columns = if (twoColumn) 2 else 1
        // Cap content width: a wider column in the two-column layout,
        // centered at the top.
        val maxContent =
            if (columns == 2) 1000.dp else TAKEOVER_CONTENT_MAX_WIDTH
        // with(boxScope) is needed because align is a BoxScope modifier. widthIn before
        // fillMaxWidth makes the column fill the width up to the cap and no further, and TopCenter
        // then centers that capped column in a wider box.
        val contentModifier =
            with(boxScope) {
                Modifier
                    .fillMaxHeight()
                    .widthIn(max = maxContent)
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
            }
        Column(
            modifier = contentModifier,
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // ── Header ────────────────────────────────────────────────────────
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(surfaceRaised)
                    .padding(Spacing.lg, Spacing.lg),
                horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Calendar icon box
                Box(Modifier
                    .size(40.dp)
                    .clip(Radius.buttonShape)
                    .background(statusScheduledBg), Alignment.Center) {
                    // Decorative only. The title next to it carries the meaning, so there is no
                    // content description.
                    Icon(
                        Icons.Filled.CalendarMonth,
                        contentDescription = null,
                        tint = statusScheduled,
                        modifier = Modifier.size(22.dp)
                    )
                }
                // weight(1f) lets the title block take the width left over after the icon box and
                // the silence pill.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text(
                        stringResource(R.string.sched_batch_title),
                        fontSize = FontSize.heading,
                        fontWeight = FontWeight.Bold,
                        color = textPrimary
                    )
                    // orders.size is passed twice: first to choose the plural form, then as the
                    // format argument that shows the number.
                    Text(
                        pluralStringResource(
                            R.plurals.sched_batch_count,
                            orders.size,
                            orders.size
                        ),
                        fontSize = FontSize.caption,
                        color = textSecondary,
                    )
                }
                // Inline silence toggle.
                SilencePill(silence)
            }
            // Separates the header from the scrolling list.
            Hairline()
            // ── List ─────────────────────────────────────────────────────────
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(Spacing.lg),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap)
            ) {
                // One entry per order id, grouped into rows of `columns` cards.
                val rows = orders.distinctBy { it.id }.chunked(columns)
                // The row key is the id of its first card. After distinctBy each id sits in
                // exactly one row, so keys stay unique and rows keep their state when the list
                // changes.
                items(rows, key = { row -> row.first().id }) { row ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(Spacing.cardGap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each card gets an equal share of the row. A card's accept button calls
                        // onAcceptOrder directly, while its reject button only records the order
                        // in rejectTarget, which opens the confirm below.
                        row.forEach { order ->
                            ScheduledBatchRow(
                                order = order,
                                storeLocale = storeLocale,
                                onLoadOrder = onLoadOrder,
                                onSilence = silence,
                                onAccept = { onAcceptOrder(order.id) },
                                onRejectTap = { rejectTarget.value = order },
                                modifier = Modifier.weight(1f),
                            )
                        }
                        // chunked leaves only the last row short. For example, 5 orders in 2
                        // columns give rows of 2, 2 and 1, so the last row gets one spacer and its
                        // single card stays half-width instead of stretching across.
                        repeat(columns - row.size) { Spacer(modifier = Modifier.weight(1f)) }
                    }
                }
            }
            // weight(1f) on the list above makes it take all the height between the two hairlines,
            // which keeps this action bar pinned to the bottom however many orders there are.
            Hairline()
            // ── Bulk actions ─────────────────────────────────────────────────
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(surfaceRaised)
                    .padding(Spacing.lg, Spacing.md)
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(Spacing.md)
            ) {
                // Print hint
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Small print icon drawn in front of the centered print hint text.
                    Icon(
                        Icons.Filled.Print,
                        contentDescription = null,
                        tint = textTertiary,
                        modifier = Modifier.size(13.dp)
                    )
                    Spacer(Modifier.width(Spacing.sm))
                    // Informational text only. This component triggers no printing itself.
                    Text(
                        stringResource(R.string.sched_print_hint),
                        fontSize = FontSize.tag,
                        color = textTertiary,
                        textAlign = TextAlign.Center,
                    )
                }
                // The two buttons are weighted 1 to 1.8, so reject-all gets about 36% of the width
                // and accept-all about 64%.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Reject all ghost.
                    Row(
                        Modifier
                            .weight(1f)
                            .height(Sizes.buttonHeightLarge)
                            .clip(Radius.cardShape)
                            .border(BorderStroke(1.5.dp, RejectOutline), Radius.cardShape)
                            .bounceClick { showRejectAll.value = true },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon and label use the error color on an outlined button with no
                        // fill, which keeps rejection visually lighter than accepting.
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = null,
                            tint = error,
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(Modifier.width(Spacing.sm))
                        // Tapping this button only sets showRejectAll. Nothing is rejected until
                        // the confirm dialog below is accepted.
                        Text(
                            stringResource(R.string.sched_reject_all),
                            fontSize = FontSize.label,
                            fontWeight = FontWeight.Bold,
                            color = error
                        )
                    }
                    // Accept all hero CTA.
                    Row(
                        Modifier
                            .weight(1.8f)
                            .height(Sizes.buttonHeightLarge)
                            .clip(Radius.cardShape)
                            .background(successStrong)
                            .bounceClick {
                                // Accept-all has no confirm step: a single tap silences first and
                                // then accepts.
                                silence()
                                // Sends every order's id, in list order, in a single callback.
                                onAcceptAll(orders.map { it.id })
                            },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Filled.Check,
                            contentDescription = null,
                            tint = Color.White,
                            modifier = Modifier.size(18.dp)
                        )
                        Spacer(Modifier.width(Spacing.sm))
                        // The accept-all label is formatted with the number of orders.
                        Text(
                            stringResource(R.string.sched_accept_all, orders.size),
                            fontSize = FontSize.emphasis,
                            fontWeight = FontWeight.Bold,
                            color = Color.White,
                        )
                    }
                }
            }
        }
        // ── Reject all confirm ────────────────────────────────────────────
        if (showRejectAll.value) {
            // The dialog shows the order count and the caller-supplied total formatted for the
            // store's locale, and this stays in place while showRejectAll is true.
            val orderCount = orders.size
            val formattedTotal = storeLocale.formatMoney(total)
            // On confirm the flag is cleared first so the dialog goes away, then the alarm is
            // silenced and all ids are sent with the chosen reason. On dismiss only the flag is
            // cleared.
            RejectConfirm(
                orderCount, formattedTotal,
                { reason ->
                    showRejectAll.value = false
                    silence()
                    onRejectAll(orders.map { it.id }, reason)
                },
                { showRejectAll.value = false })
        }

        // ── Individual reject confirm ─────────────────────────────────────
        val rejectTargetOrder = rejectTarget.value
        // Holding the order in a local val keeps it available to the confirm callback even after
        // rejectTarget is set back to null.
        if (rejectTargetOrder != null) {
            // The dialog shows just this order's own total, so count is fixed at 1.
            val targetTotal = storeLocale.formatMoney(rejectTargetOrder.total)
            // Clearing rejectTarget closes the dialog on either outcome. Only confirm forwards the
            // captured id and the reason to onRejectOrder.
            RejectConfirm(
                count = 1,
                formattedTotal = targetTotal,
                onConfirm = { reason ->
                    rejectTarget.value = null
                    onRejectOrder(rejectTargetOrder.id, reason)
                },
                onDismiss = { rejectTarget.value = null }
            )
        }
    }
}
