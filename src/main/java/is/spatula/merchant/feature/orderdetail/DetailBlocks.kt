/*
 * Compose building blocks for an order detail screen: a card container, item lines, totals, a
 * status block with courier controls, chat bubbles and top-bar pieces. DetailBlock draws the card,
 * and FlatOrBlock reads LocalDetailFlat so ItemsBlock and TotalsBlock can sit inside a parent that
 * already draws one without nesting a second card. StatusBlock reads the courier state through
 * shipdayStage, stagePill and courierDispatchInstant, and reports taps through callbacks, so
 * dispatching and moving the dispatch time are handled by the caller. Money and clock text are
 * formatted through LocalStoreLocale.
 */
package `is`.spatula.merchant.feature.orderdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.locale.LocalStoreLocale
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.core.network.models.OrderItemDto
import `is`.spatula.merchant.core.network.models.OrderMessageDto
import `is`.spatula.merchant.ui.components.OrderTypeBadge
import `is`.spatula.merchant.ui.components.PaymentState
import `is`.spatula.merchant.ui.components.StatusBadge
import `is`.spatula.merchant.ui.components.TestBadge
import `is`.spatula.merchant.ui.components.bounceClick
import `is`.spatula.merchant.ui.components.isOrderLate
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Sizes
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.border
import `is`.spatula.merchant.ui.theme.errorDark
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.statusLate
import `is`.spatula.merchant.ui.theme.statusLateBg
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import `is`.spatula.merchant.ui.theme.textTertiary
import `is`.spatula.merchant.ui.theme.warningLight
import `is`.spatula.merchant.ui.theme.warningStrong
import java.time.Instant

/** True inside a block that already draws the card, so the blocks in it draw none of their own. */
val LocalDetailFlat = compositionLocalOf { false }

/**
 * Shared by DetailBlock and the flat path of FlatOrBlock, so content lines up the same way with or
 * without a card around it.
 */
private val DefaultBlockPadding = PaddingValues(
    horizontal = Spacing.blockPaddingHorizontal,
    vertical = Spacing.blockPaddingVertical,
)

/** One card of the detail list. */
@Composable
fun DetailBlock(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = DefaultBlockPadding,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters: clip comes before background so the fill follows the rounded shape,
    // the border is drawn on that shape, and padding comes last so content sits inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(Radius.cardShape)
            .background(surfaceRaised)
            .border(1.dp, border, Radius.cardShape)
            .padding(contentPadding),
        content = content,
    )
}

/** A card of its own, or only its padding inside a flat block. */
@Composable
private fun FlatOrBlock(content: @Composable ColumnScope.() -> Unit) {
    // In flat mode only the padding is kept; the clip, background and border are skipped, so no
    // card is drawn inside the parent's card.
    if (LocalDetailFlat.current) {
        Column(Modifier.fillMaxWidth().padding(DefaultBlockPadding), content = content)
    } else {
        DetailBlock(content = content)
    }
}

/**
 * Uppercases the given text and indents it horizontally by the block padding, with top padding
 * only, so it lines up with the card content below it.
 */
@Composable
fun ReceiptSectionLabel(text: String) {
    Text(
        text = text.uppercase(),
        modifier = Modifier.padding(start = Spacing.blockPaddingHorizontal, end = Spacing.blockPaddingHorizontal, top = Spacing.md),
        color = textTertiary,
        fontSize = FontSize.tag,
        fontWeight = FontWeight.ExtraBold,
    )
}

/** The order's lines: deal groups together under their deal's name, other items one by one. */
@Composable
fun ItemsBlock(order: OrderDto) {
    val locale = LocalStoreLocale.current
    // Items with a dealGroupId share that id as their key, and every other item gets its own
    // "#index" key. groupBy keeps keys in first-seen order, so items [A(d1), B(no deal), C(d1)]
    // give d1:[A, C] then #1:[B]. The deal is drawn first and takes C with it.
    val entries = order.items.withIndex().groupBy { (i, item) -> item.dealGroupId ?: "#$i" }.values.map { group ->
        val items = group.map { it.value }
        // A group whose first item has no deal id came from an "#index" key, which holds exactly
        // one item, so single() gets that item.
        if (items.first().dealGroupId != null) ItemEntry.Deal(items) else ItemEntry.Single(items.single())
    }
    FlatOrBlock {
        entries.forEach { entry ->
            when (entry) {
                is ItemEntry.Single -> ItemRow(entry.item)
                is ItemEntry.Deal -> {
                    val head = entry.items.first()
                    // The deal header uses the deal name, or the first item's product name when
                    // there is none. It shows the deal price only when one is set.
                    PriceRow(head.dealName ?: head.productName, head.dealPrice?.let(locale::formatMoney), bold = true)
                    // Deal members are indented under the header and drawn without prices, because
                    // the header carries the deal's price.
                    Column(Modifier.padding(start = Spacing.md)) { entry.items.forEach { ItemRow(it, inDeal = true) } }
                }
            }
        }
    }
}

@Composable
private fun ItemRow(item: OrderItemDto, inDeal: Boolean = false) {
    val locale = LocalStoreLocale.current
    // Builds a label such as "2× Margherita (Large)". A half-and-half item reads "1× Left /
    // Right", and a blank variant adds nothing.
    val name = buildString {
        append("${item.quantity}× ")
        append(if (item.isHalfHalf) "${item.halfLeftProductName} / ${item.halfRightProductName}" else item.productName)
        item.variantName?.takeIf { it.isNotBlank() }?.let { append(" ($it)") }
    }
    // Inside a deal the value is null, so PriceRow draws the label alone.
    PriceRow(name, if (inDeal) null else locale.formatMoney(item.totalPrice), bold = true)
    // Each modifier is labelled with its name, then modifierName, then its value or an empty
    // string. A quantity above 1 gives "+ 3× Cheese", and a half side adds " (left)" or similar.
    // Removed ingredients follow, then the note if it is not blank, all indented under the item.
    val details = item.modifiers.map { m ->
        val label = m.name ?: m.modifierName ?: m.value.orEmpty()
        (if (m.quantity > 1) "+ ${m.quantity}× $label" else "+ $label") + (m.halfSide?.let { " ($it)" } ?: "")
    } + item.removedIngredients.map { stringResource(R.string.order_detail_item_without, it.name) } +
        listOfNotNull(item.notes?.takeIf { it.isNotBlank() })
    details.forEach {
        Text(it, modifier = Modifier.padding(start = Spacing.lg), color = textSecondary, fontSize = FontSize.body)
    }
}

@Composable
private fun PriceRow(label: String, value: String?, bold: Boolean = false, color: Color = textPrimary) {
    // SpaceBetween pushes the value to the right edge.
    Row(Modifier.fillMaxWidth().padding(vertical = Spacing.xxs), horizontalArrangement = Arrangement.SpaceBetween) {
        val weight = if (bold) FontWeight.SemiBold else FontWeight.Normal
        // Giving the label weight 1f lets it take the remaining width and wrap, so a long label
        // never pushes the value off the row.
        Text(label, modifier = Modifier.weight(1f), color = color, fontSize = FontSize.label, fontWeight = weight)
        // With a null value only the label is drawn.
        if (value != null) Text(value, color = color, fontSize = FontSize.label, fontWeight = weight)
    }
}

/** Subtotal to total, the refunded part, and whether the order is paid. */
@Composable
fun TotalsBlock(order: OrderDto, payment: PaymentState, showCancellation: Boolean) {
    val locale = LocalStoreLocale.current
    FlatOrBlock {
        // Subtotal and total always appear. Delivery fee, discount, tip and tax appear only when
        // above zero, so a free delivery adds no row.
        PriceRow(stringResource(R.string.order_detail_subtotal), locale.formatMoney(order.subtotal), color = textSecondary)
        if (order.deliveryFee > 0) PriceRow(stringResource(R.string.order_detail_delivery_fee), locale.formatMoney(order.deliveryFee), color = textSecondary)
        // Discount and refund are prefixed with the Unicode minus sign, U+2212, not a hyphen.
        if (order.discount > 0) PriceRow(stringResource(R.string.order_detail_discount), "\u2212" + locale.formatMoney(order.discount), color = textSecondary)
        if (order.tip > 0) PriceRow(stringResource(R.string.order_detail_tip), locale.formatMoney(order.tip), color = textSecondary)
        if (order.tax > 0) PriceRow(stringResource(R.string.order_detail_tax), locale.formatMoney(order.tax), color = textSecondary)
        PriceRow(stringResource(R.string.order_detail_total), locale.formatMoney(order.total), bold = true)
        // The refund is listed under the total in the error colour; the total shown is not reduced
        // by it.
        if (order.refundedAmount > 0) {
            PriceRow(stringResource(R.string.order_detail_refunded), "\u2212" + locale.formatMoney(order.refundedAmount), color = errorDark)
        }
        // UNKNOWN draws nothing, so the block stays silent when payment state is not known.
        when (payment) {
            PaymentState.PAID -> Text(stringResource(R.string.order_detail_paid), color = textSecondary, fontSize = FontSize.body)
            PaymentState.NOT_PAID -> Text(stringResource(R.string.payment_not_paid), color = errorDark, fontSize = FontSize.body, fontWeight = FontWeight.SemiBold)
            PaymentState.UNKNOWN -> Unit
        }
        // The cancellation reason shows only when the caller asks for it and the reason is not
        // blank.
        if (showCancellation && !order.cancellationReason.isNullOrBlank()) {
            Text(stringResource(R.string.order_detail_cancel_reason, order.cancellationReason), color = errorDark, fontSize = FontSize.body)
        }
    }
}

@Composable
fun NoteCallout(note: String) {
    Text(
        text = note,
        modifier = Modifier.fillMaxWidth().clip(Radius.cardShape).background(warningLight)
            .padding(horizontal = Spacing.blockPaddingHorizontal, vertical = Spacing.blockPaddingVertical),
        color = warningStrong,
        fontSize = FontSize.label,
        fontWeight = FontWeight.SemiBold,
    )
}

/** The courier's payment is still being taken, or taking it [failed]. */
@Composable
fun CourierPaymentPendingBanner(failed: Boolean) {
    // The failed flag switches the text, the background and the text colour together.
    Text(
        text = stringResource(if (failed) R.string.order_detail_courier_payment_failed else R.string.order_detail_courier_payment_pending),
        modifier = Modifier.fillMaxWidth().clip(Radius.cardShape).background(if (failed) statusLateBg else warningLight)
            .padding(horizontal = Spacing.blockPaddingHorizontal, vertical = Spacing.blockPaddingVertical),
        color = if (failed) statusLate else warningStrong,
        fontSize = FontSize.body,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Status, ready-by clock, the customer's contact, and for deliveries where the courier run
 * stands: the Shipday dispatch button before one was sent, the delayed dispatch time with its
 * earlier/later moves.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun StatusBlock(
    order: OrderDto,
    now: State<Instant>,
    showReadyBy: Boolean,
    courierPromoted: Boolean,
    onDispatch: () -> Unit,
    onMoveCourierDispatch: (Int) -> Unit,
    isDispatching: Boolean,
) {
    val locale = LocalStoreLocale.current
    // Only delivery orders get the courier pill, the dispatch button and the dispatch-time row
    // below.
    val delivery = order.orderType == "delivery"
    DetailBlock {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            val stage = shipdayStage(order)
            // When the courier stage is promoted, its pill replaces the order's own status badge
            // instead of sitting beside it.
            if (!courierPromoted) StatusBadge(order.status)
            // The pill shows for deliveries once promoted or once anything was sent. A DISPATCHING
            // order therefore shows both its status badge and the dispatching pill, while
            // NOT_DISPATCHED shows the badge alone.
            if (delivery && (courierPromoted || stage != ShipdayStage.NOT_DISPATCHED)) {
                val pill = stagePill(stage)
                Text(
                    stringResource(pill.labelRes),
                    modifier = Modifier.clip(Radius.pillShape).background(pill.bg).padding(horizontal = Spacing.sm, vertical = Spacing.xs),
                    color = pill.fg,
                    fontSize = FontSize.tag,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The courier's name shows whenever Shipday data has one, whatever the order type.
            order.shipday?.courierName?.let { Text(it, color = textSecondary, fontSize = FontSize.body) }
        }
        // A missing or unparseable ready time yields null, and the ready-by line is then skipped
        // instead of failing.
        val readyAt = order.estimatedReadyAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
        if (showReadyBy && readyAt != null) {
            // Reading now.value here makes this line recompose as the clock ticks. Once now passes
            // readyAt, the over flag turns the text to the late colour.
            val clock = StatusClock(locale.formatTime(readyAt), now.value.isAfter(readyAt), readyAt)
            Text(
                stringResource(R.string.order_detail_ready_by, clock.figure),
                modifier = Modifier.padding(top = Spacing.sm),
                color = if (clock.over) statusLate else textPrimary,
                fontSize = FontSize.emphasis,
                fontWeight = FontWeight.Bold,
            )
        }
        // Contact lines appear in this order (phone, address, email), and each absent one is left
        // out.
        val contact = listOfNotNull(order.customerPhone, order.deliveryAddress?.address, order.customerEmail)
        contact.forEach { Text(it, color = textSecondary, fontSize = FontSize.body) }
        // Completed, cancelled and rejected orders count as inactive and get no dispatch button.
        val active = order.status !in setOf("completed", "cancelled", "rejected")
        // The manual dispatch button appears only for an active delivery that is not
        // courier-controlled and has nothing sent to Shipday yet.
        if (delivery && active && !order.courierControlled && shipdayStage(order) == ShipdayStage.NOT_DISPATCHED) {
            // isDispatching is owned by the caller. While it is true the button is disabled and a
            // spinner replaces its label, which stops repeated taps.
            OutlinedButton(onClick = onDispatch, enabled = !isDispatching, modifier = Modifier.padding(top = Spacing.sm)) {
                if (isDispatching) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                else Text(stringResource(R.string.order_detail_dispatch_shipday))
            }
        }
        // The row appears only when courierDispatchInstant returns a time: the order is not
        // completed or cancelled, no courier has it yet, and the stored time parses.
        courierDispatchInstant(order)?.let { at ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = Spacing.sm)) {
                Text(
                    stringResource(R.string.order_detail_courier_dispatch_at, locale.formatTime(at)),
                    modifier = Modifier.weight(1f),
                    color = textPrimary,
                    fontSize = FontSize.label,
                )
                // The callback gets signed minutes: -5 for earlier, +5 for later. Applying the
                // move is left to the caller.
                TextButton(onClick = { onMoveCourierDispatch(-COURIER_DISPATCH_STEP_MINUTES) }) {
                    Text(stringResource(R.string.order_detail_dispatch_earlier, COURIER_DISPATCH_STEP_MINUTES))
                }
                TextButton(onClick = { onMoveCourierDispatch(COURIER_DISPATCH_STEP_MINUTES) }) {
                    Text(stringResource(R.string.order_detail_dispatch_later, COURIER_DISPATCH_STEP_MINUTES))
                }
            }
        }
    }
}

/** How far one tap moves a delayed courier dispatch. */
private const val COURIER_DISPATCH_STEP_MINUTES = 5

/** One chat message: the store's on the right, the customer's on the left. */
@Composable
fun MessageBubble(message: OrderMessageDto) {
    // Only a senderType of "store" counts as the store's message; any other value, including null,
    // is placed on the customer's side.
    val mine = message.senderType == "store"
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        // Bubbles are capped at 320dp wide, so long messages wrap and leave a gap on the opposite
        // side.
        Text(
            text = message.message,
            modifier = Modifier.widthIn(max = 320.dp).clip(Radius.controlShape)
                .background(if (mine) primary else surfaceInset)
                .padding(horizontal = Spacing.md, vertical = Spacing.sm),
            color = if (mine) Color.White else textPrimary,
            fontSize = FontSize.body,
        )
    }
}

/** A square icon button of the top bar; [loading] shows a spinner in the icon's place. */
@Composable
fun DetailIconTile(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    size: Dp = Sizes.detailIconTile,
    iconSize: Dp = 20.dp,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // Clicks are off when the tile is disabled or loading. The clip comes before the background
    // and the click area, so both follow the tile's shape.
    Box(
        modifier = Modifier.size(size).clip(Radius.tileShape).background(surfaceInset)
            .bounceClick(enabled = enabled && !loading, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            // The spinner takes the icon's size, so the tile does not change size when loading.
            CircularProgressIndicator(Modifier.size(iconSize), color = primary, strokeWidth = 2.dp)
        } else {
            // A disabled tile draws its icon in the tertiary colour.
            Icon(icon, contentDescription, Modifier.size(iconSize), tint = if (enabled) textPrimary else textTertiary)
        }
    }
}

/** Order number, service type, and the test and late marks above the customer's name. */
@Composable
fun DetailTopBarTags(order: OrderDto, compact: Boolean, now: Instant) {
    // The short code is shown when present, otherwise the numeric order number.
    Text(
        stringResource(R.string.order_detail_number, order.shortCode ?: order.orderNumber.toString()),
        color = textSecondary,
        fontSize = FontSize.body,
        fontWeight = FontWeight.Bold,
    )
    // Compact mode drops the order type badge.
    if (!compact) OrderTypeBadge(order.orderType)
    if (order.isTest) TestBadge()
    // Lateness is judged against the passed-in time, so the mark updates only when the caller
    // supplies a new now.
    if (isOrderLate(order, now)) StatusBadge("late")
}
