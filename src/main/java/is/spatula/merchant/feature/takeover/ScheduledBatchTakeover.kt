/*
 * Lists a batch of scheduled orders on a light full-screen surface and routes accept or reject,
 * for one order or for the whole set, to callbacks. The top-level composable starts the ringtone
 * and holds the bulk-reject and single-reject dialog state. It passes that state, the orders,
 * their summed total and the callbacks to ScheduledBatchTakeoverContent, and invokes the result
 * inside a BoxWithConstraints. Each ScheduledBatchRow loads its full order through onLoadOrder the
 * first time it is expanded and caches it for that order id. Tapping a row's card or its accept
 * button silences the alert.
 */
package `is`.spatula.merchant.feature.takeover

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.locale.LocalStoreLocale
import `is`.spatula.merchant.core.locale.StoreLocale
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.notifications.NotificationSoundPlayer
import `is`.spatula.merchant.ui.components.bounceClick
import `is`.spatula.merchant.ui.components.formatSlot
import `is`.spatula.merchant.ui.components.parseIsoOrNull
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Sizes
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.border
import `is`.spatula.merchant.ui.theme.error
import `is`.spatula.merchant.ui.theme.statusScheduled
import `is`.spatula.merchant.ui.theme.statusScheduledBg
import `is`.spatula.merchant.ui.theme.successStrong
import `is`.spatula.merchant.ui.theme.surface
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary

/**
 * Several scheduled orders arrived together: one screen lists them to accept or reject one by one
 * or all at once. It rings until silenced or the batch is handled.
 */
@Composable
fun ScheduledBatchTakeover(
    orders: List<OrderDto>,
    notificationSound: String,
    notificationVolume: Int,
    player: NotificationSoundPlayer,
    onAccept: (String) -> Unit,
    onReject: (String, String) -> Unit,
    onAcceptAll: (List<String>) -> Unit,
    onRejectAll: (List<String>, String) -> Unit,
    onLoadOrder: suspend (String) -> OrderDto?,
) {
    val storeLocale = LocalStoreLocale.current
    // Neither dialog state is keyed, so both survive changes to the orders list for as long as
    // this takeover stays composed.
    val showRejectAll = remember { mutableStateOf(false) }
    val rejectTarget = remember { mutableStateOf<OrderDto?>(null) }
    // Keyed on Unit, the ringtone starts once per entry into composition and does not restart when
    // orders join or leave the batch.
    LaunchedEffect(Unit) { player.playRepeating(notificationSound, notificationVolume) }
    ScheduledBatchSound(player)
    // The total is the sum of the orders' cent totals, so 1250 and 800 give 2050; it is recomputed
    // on each composition and follows the list.
    val content = ScheduledBatchTakeoverContent(
        orders, storeLocale, orders.sumOf { it.total }, showRejectAll, player::stopAll,
        onRejectAll, onLoadOrder, onAccept, rejectTarget, onAcceptAll, onReject,
    )
    // The content lambda receives the BoxWithConstraints scope, so it can read the available
    // width.
    BoxWithConstraints(Modifier.fillMaxSize().background(surface)) { content(this) }
}

/**
 * One scheduled order of the batch: when it is due, who, how much. A tap opens its items, loaded
 * in full on first open (the batch list carries only the summary).
 */
@Composable
internal fun ScheduledBatchRow(
    order: OrderDto,
    storeLocale: StoreLocale,
    onLoadOrder: suspend (String) -> OrderDto?,
    onSilence: () -> Unit,
    onAccept: () -> Unit,
    onRejectTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on order.id, so a row reused for another order starts collapsed and has no cached
    // load.
    var expanded by remember(order.id) { mutableStateOf(false) }
    var full by remember(order.id) { mutableStateOf<OrderDto?>(null) }
    // A load runs only when the row is expanded and nothing is cached. Collapsing keeps the cache,
    // and a null result leaves full empty, so the next expand tries again.
    LaunchedEffect(order.id, expanded) {
        if (expanded && full == null) full = onLoadOrder(order.id)
    }
    // A tap anywhere on the card silences the alert and toggles the item list; the buttons below
    // have their own click handlers.
    Column(
        modifier
            .clip(Radius.cardShape)
            .background(surfaceRaised)
            .border(1.dp, border, Radius.cardShape)
            .bounceClick(pressedScale = 0.99f) { onSilence(); expanded = !expanded }
            .padding(Spacing.cardPadding),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            // The slot tag appears only when scheduledFor parses.
            parseIsoOrNull(order.scheduledFor)?.let {
                Text(
                    storeLocale.formatSlot(it),
                    color = statusScheduled,
                    fontWeight = FontWeight.Bold,
                    fontSize = FontSize.label,
                    modifier = Modifier.clip(Radius.tagShape).background(statusScheduledBg).padding(horizontal = Spacing.sm, vertical = Spacing.xxs),
                )
            }
            // A blank customer name reads as the guest label, and the name takes the spare width
            // ahead of the total.
            Text(
                order.customerName.ifBlank { stringResource(R.string.takeover_guest) },
                color = textPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = FontSize.emphasis,
                modifier = Modifier.weight(1f),
            )
            Text(formatMoney(order.total, storeLocale), color = textPrimary, fontWeight = FontWeight.Bold, fontSize = FontSize.emphasis)
        }
        // The order number, type and item count are joined with middle dots; displayItemCount both
        // picks the plural form and fills it in.
        Text(
            stringResource(R.string.takeover_order_number, order.orderNumber) + " \u00b7 " +
                stringResource(orderTypeLabel(order.orderType)) + " \u00b7 " +
                pluralStringResource(R.plurals.order_item_count, order.displayItemCount, order.displayItemCount),
            color = textSecondary,
            fontSize = FontSize.caption,
        )
        if (expanded) {
            // The loaded order's items are used when present, otherwise the summary's; an empty
            // list draws nothing.
            val items = (full ?: order).items
            if (items.isNotEmpty()) InlineItemsList(items, storeLocale, premium = false, color = textPrimary)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            // The reject outline only calls onRejectTap, while the accept button also silences the
            // alert first.
            Box(
                Modifier.weight(1f).height(Sizes.buttonHeight).clip(Radius.buttonShape)
                    .border(BorderStroke(1.5.dp, RejectOutline), Radius.buttonShape)
                    .bounceClick(onClick = onRejectTap),
                contentAlignment = Alignment.Center,
            ) {
                Text(stringResource(R.string.takeover_reject_short), color = error, fontWeight = FontWeight.Bold)
            }
            // The 1.6 weight makes accept wider than reject in a 1:1.6 split.
            Box(
                Modifier.weight(1.6f).height(Sizes.buttonHeight).clip(Radius.buttonShape).background(successStrong)
                    .bounceClick { onSilence(); onAccept() },
                contentAlignment = Alignment.Center,
            ) {
                Text(stringResource(R.string.action_accept_short), color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Stops the batch alert without acting on any order. */
@Composable
internal fun SilencePill(onClick: () -> Unit) {
    // Sits at pill shape with its own click area, independent of the row cards.
    Row(
        Modifier.clip(Radius.pillShape).background(surfaceInset).bounceClick(onClick = onClick)
            .padding(horizontal = Spacing.md, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        Icon(Icons.Filled.VolumeOff, null, Modifier.size(16.dp), tint = textSecondary)
        Text(stringResource(R.string.takeover_silence), color = textPrimary, fontSize = FontSize.caption, fontWeight = FontWeight.Bold)
    }
}

/** One-pixel rule between the header, the list and the bulk actions. */
@Composable
internal fun Hairline() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(border))
}
