package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.feature.orderdetail.courierDispatchInstant
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Sizes
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.softLift
import `is`.spatula.merchant.ui.theme.surfaceRaised
import java.time.Instant
import kotlinx.coroutines.delay

private val BorderHairline = 1.dp
/**
 * Used for both the selected and the highlighted state. Otherwise the border is a transparent
 * hairline.
 */
private val BorderSelected = 2.dp
private val StripGapTop = 4.dp
/**
 * Added to metrics.gap to space items in the stacked strip.
 */
private val StripGapExtra = 2.dp

/**
 * Orders in these statuses stop the once-a-second ticker.
 */
private val FinishedStatuses = setOf("completed", "cancelled")

@Composable
fun OrderCard(
    order: OrderDto,
    onCardClick: () -> Unit,
    onStatusChange: (orderId: String, newStatus: String) -> Unit,
    modifier: Modifier = Modifier,
    isUpdating: Boolean = false,
    onReprint: (() -> Unit)? = null,
    isReprinting: Boolean = false,
    selectionMode: Boolean = false,
    isSelected: Boolean = false,
    onStatusTap: (() -> Unit)? = null,
    isHighlighted: Boolean = false,
    kitchenMode: Boolean = false,
) {
    val channel = remember(order.source) { SourceChannel.from(order.source) }
    // Exact, case-sensitive match. A status that differs in case or whitespace counts as active
    // and keeps ticking.
    val isActive = order.status !in FinishedStatuses

    // Parse each timestamp once per identity (id + raw string).
    val createdAt = remember(order.id, order.createdAt) { parseInstantOrNull(order.createdAt) }
    // Keyed on id as well, so a new order with an identical raw string still parses fresh.
    val updatedAt = remember(order.id, order.updatedAt) { parseInstantOrNull(order.updatedAt) }
    val expiresAt = remember(order.id, order.expiresAt) { parseInstantOrNull(order.expiresAt) }
    val estimatedReadyAt = remember(order.id, order.estimatedReadyAt) { parseInstantOrNull(order.estimatedReadyAt) }
    val scheduledInstant = remember(order.id, order.scheduledFor) { parseScheduledOrNull(order.scheduledFor) }
    val pickedUpAt = remember(order.id, order.pickedUpAt) { parseInstantOrNull(order.pickedUpAt) }
    val promisedAt = remember(order.id, order.promisedDeliveryAt) { parseInstantOrNull(order.promisedDeliveryAt) }

    // Keyed on the parsed instants, not the raw strings, so a reformatted timestamp for the same
    // instant does not rebuild the clock.
    val clock = remember(
        order.id, order.status, order.source, order.orderType, createdAt, updatedAt, expiresAt,
        estimatedReadyAt, scheduledInstant, pickedUpAt, promisedAt,
    ) {
        orderClock(
            order,
            createdAt,
            updatedAt,
            expiresAt,
            estimatedReadyAt,
            scheduledInstant,
            pickedUpAt,
            promisedAt,
        )
    }

    // Self-ticking clock: active cards refresh it once a second.
    var timerNow by remember(order.id) { mutableStateOf(Instant.now()) }
    // Ticks only while the order is active. A finished order stops the loop and timerNow keeps its
    // last value, so its timer and lateness freeze. The effect restarts when the order id changes
    // or the order becomes active again.
    LaunchedEffect(order.id, isActive) {
        if (isActive) {
            while (true) {
                // Set before the delay so the clock catches up at once when ticking starts, rather
                // than a second later.
                timerNow = Instant.now()
                delay(1_000L)
            }
        }
    }

    // Recomputed on every tick, so the ink and CTA can switch to their late state without any
    // change to the order itself.
    val late = isLate(clock, timerNow)
    val scheduled = clock.scheduledFor != null
    val ink = queueInk(order, late, scheduled)

    val action = statusAction(order, late)
    val timer = resolveTimer(clock, timerNow)
    val notPaid = remember(order.id, order.paymentStatus, order.paymentMethod, order.source) {
        paymentState(order) == PaymentState.NOT_PAID
    }
    // Dead: a cancelled order, or one whose payment failed.
    val dead = order.status == "cancelled" ||
        order.paymentStatus?.trim()?.lowercase() == "failed"

    val driver = driverName(order)?.let { stringResource(R.string.order_card_driver, it) }

    val shape = Radius.orderCardShape

    // clip comes before background and drawBehind, so the surface and the spine are both cut to
    // the card shape.
    val cardModifier = modifier
        .fillMaxWidth()
        .bounceCombinedClick(
            pressedScale = 0.98f,
            onLongClick = if (selectionMode) null else onStatusTap,
            onClick = onCardClick,
        )
        .softLift(shape)
        .clip(shape)
        .background(surfaceRaised)
        .border(
            width = if (isSelected || isHighlighted) BorderSelected else BorderHairline,
            color = if (isSelected || isHighlighted) primary else Color.Transparent,
            shape = shape,
        )
        .drawBehind {
            // Queue-ink spine at the card's leading edge.
            drawRect(
                color = ink,
                size = Size(Sizes.orderCardSpine.toPx(), size.height),
            )
        }

    Box(modifier = cardModifier, contentAlignment = Alignment.TopStart) {
        Column {
            // The start padding equals the spine width, so maxWidth here already excludes the
            // spine and content never covers it.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = Sizes.orderCardSpine),
            ) {
                val metrics = rememberCardMetrics(maxWidth, selectionMode)

                // Extras = the trailing timer and CTA, when this card has them.
                val hasExtras = timer != null || action != null

                val text: @Composable (Modifier) -> Unit = { textModifier ->
                    Column(modifier = textModifier) {
                    }
                }

                // The stacked layout is used only when there is a timer or CTA. A card with
                // neither keeps the single row even when metrics reports stacked.
                if (hasExtras && metrics.stacked) {
                    // Narrow cards: text on top, then a strip with print tile, timer and CTA.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                horizontal = metrics.padH,
                                vertical = Spacing.cardPaddingVertical,
                            ),
                        horizontalArrangement = Arrangement.spacedBy(metrics.gap),
                    ) {
                        if (selectionMode) {
                            SelectionTick(isSelected)
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            text(Modifier.fillMaxWidth())
                            Spacer(Modifier.height(StripGapTop))
                            val stripGap = metrics.gap + StripGapExtra
                            // Worked example: content 200dp, gap 8dp (so stripGap 10dp), printTile
                            // 40dp and timerWidth 56dp give 200 - 50 - 66 = 84dp left for the CTA.
                            // The result can be zero or negative on very narrow cards.
                            val ctaRoom = metrics.content -
                                (if (onReprint != null) metrics.printTile + stripGap else 0.dp) -
                                (if (timer != null) metrics.timerWidth + stripGap else 0.dp)
                            // The CTA moves to its own line when even its short label doesn't fit.
                            val ctaWraps = action != null && !metrics.fits(action.shortLabelRes, ctaRoom)
                            val cta: @Composable (Modifier, Dp) -> Unit = { ctaModifier, available ->
                                if (action != null) {
                                    Cta(
                                        action,
                                        stringResource(
                                            if (metrics.fits(action.labelRes, available)) action.labelRes
                                            else action.shortLabelRes,
                                        ),
                                        false,
                                        metrics.tight,
                                        isUpdating,
                                        { onStatusChange(order.id, action.nextStatus) },
                                        ctaModifier,
                                    )
                                }
                            }
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(stripGap),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                if (onReprint != null) {
                                    PrintTile(metrics.tight, isReprinting, onReprint)
                                }
                                if (timer != null) {
                                    TimerColumn(timer, ink, metrics, kitchenMode)
                                }
                                if (!ctaWraps) {
                                    // The weight gives the CTA whatever width the print tile and
                                    // timer leave in the strip.
                                    cta(Modifier.weight(1f), ctaRoom)
                                }
                            }
                            if (ctaWraps) {
                                Spacer(Modifier.height(StripGapTop))
                                cta(Modifier.fillMaxWidth(), metrics.content)
                            }
                        }
                    }
                } else {
                    // Single row: text, print tile, timer and CTA.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                horizontal = metrics.padH,
                                vertical = Spacing.cardPaddingVertical,
                            ),
                        horizontalArrangement = Arrangement.spacedBy(metrics.gap),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (selectionMode) {
                            SelectionTick(isSelected)
                        }
                        text(Modifier.weight(1f))
                        if (onReprint != null) {
                            PrintTile(metrics.tight, isReprinting, onReprint)
                        }
                        if (hasExtras) {
                            if (timer != null) {
                                TimerColumn(timer, ink, metrics, kitchenMode)
                            } else {
                                // No timer for this row — keep an empty column
                                // so CTAs stay vertically aligned across cards.
                                Spacer(Modifier.width(metrics.timerWidth))
                            }
                            if (action != null) {
                                // Full label when it fits, short label otherwise.
                                val ctaLabel = stringResource(
                                    if (metrics.fits(action.labelRes, metrics.ctaWidth)) action.labelRes else action.shortLabelRes,
                                )
                                // Keeps the same click lambda across the once-a-second
                                // recompositions until the callback, order or action changes.
                                val onCtaClick = remember(
                                    onStatusChange,
                                    order,
                                    action,
                                ) {
                                    { onStatusChange(order.id, action.nextStatus) }
                                }
                                Cta(
                                    action,
                                    ctaLabel,
                                    false,
                                    metrics.tight,
                                    isUpdating,
                                    onCtaClick,
                                    Modifier.width(metrics.ctaWidth),
                                )
                            } else {
                                // Placeholder to keep alignment.
                                Spacer(Modifier.width(metrics.ctaWidth))
                            }
                        }
                    }
                }
            }

            // Returns null when there is no courier dispatch, and then the band is not shown.
            val dispatchAt = courierDispatchInstant(order)
            if (dispatchAt != null) {
                // Reads the same 1 Hz tick as the timers above.
                CourierDispatchBand(
                    dispatchAt,
                    timerNow,
                    createdAt,
                )
            }
        }
    }
}
