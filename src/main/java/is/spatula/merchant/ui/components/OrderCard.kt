package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.locale.LocalStoreLocale
import `is`.spatula.merchant.core.locale.StoreLocale
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.feature.orderdetail.courierDispatchInstant
import `is`.spatula.merchant.feature.orderdetail.isCourierStatusPromoted
import `is`.spatula.merchant.feature.orderdetail.shipdayStage
import `is`.spatula.merchant.feature.orderdetail.stagePill
import `is`.spatula.merchant.ui.theme.Border
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Primary
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Sizes
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.SurfaceInset
import `is`.spatula.merchant.ui.theme.TextPrimary
import `is`.spatula.merchant.ui.theme.TextSecondary
import `is`.spatula.merchant.ui.theme.TextTertiary
import `is`.spatula.merchant.ui.theme.border
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.providerDirectBg
import `is`.spatula.merchant.ui.theme.providerDoorDash
import `is`.spatula.merchant.ui.theme.providerDoorDashBg
import `is`.spatula.merchant.ui.theme.providerUberEats
import `is`.spatula.merchant.ui.theme.providerUberEatsBg
import `is`.spatula.merchant.ui.theme.softLift
import `is`.spatula.merchant.ui.theme.statusCancelled
import `is`.spatula.merchant.ui.theme.statusDone
import `is`.spatula.merchant.ui.theme.statusLate
import `is`.spatula.merchant.ui.theme.statusNew
import `is`.spatula.merchant.ui.theme.statusNewBg
import `is`.spatula.merchant.ui.theme.statusScheduled
import `is`.spatula.merchant.ui.theme.successDeep
import `is`.spatula.merchant.ui.theme.successInk
import `is`.spatula.merchant.ui.theme.successSubtle
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import `is`.spatula.merchant.ui.theme.textTertiary
import `is`.spatula.merchant.ui.theme.warningStrong
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.delay

/** Idle span, in seconds, after which an order without an estimate counts as late; count-up bars fill over it. */
private const val KitchenWindowSeconds = 20L * 60L
private val CtaPaddingH = 15.dp
/**
 * Used when the card is tight, leaving the label 2.dp more room on each side.
 */
private val CtaPaddingHNarrow = 13.dp
private val CtaWrapPaddingV = 4.dp
private val TagPaddingH = 7.dp
private val TagShape = RoundedCornerShape(5.dp)
/** Minimum height of the tag chips. */
private val TagChipHeight = 16.dp
private val TagRowGap = 4.dp
private val BadgePaddingH = 7.dp
private val MetaLineHeight = 15.sp
// Width of the selection tick, reserved in selection mode.
private val TickSize = 20.dp
private val TickGlyph = 14.dp
private val PrintGlyph = 18.dp
private val PrintGlyphNarrow = 17.dp
private val BusySpinner = 16.dp
private val BusySpinnerStroke = 2.dp
private val BorderHairline = 1.dp
/**
 * Used for both the selected and the highlighted state. Otherwise the border is a transparent
 * hairline.
 */
private val BorderSelected = 1.5.dp
private val TimerCaptionGap = 1.dp
private val TimerBarGapTop = 5.dp
private val MetaGap = 1.dp
private val StripGapTop = 9.dp
/**
 * Added to metrics.gap to space items in the stacked strip.
 */
private val StripGapExtra = 3.dp
// Slack so TextMeasurer rounding can't wrap a label by a fraction of a pixel.
private val MeasureSlack = 2.dp
/**
 * Orders in these statuses stop the once-a-second ticker.
 */
private val FinishedStatuses = setOf("completed", "cancelled")
private val KitchenStatuses = setOf("confirmed", "preparing")
private val HandoffStatuses = setOf("ready", "delivering")

// Same shape as the row timer/age captions so the card reads as one family.
private val CaptionStyle =
    TextStyle(
        fontSize = FontSize.micro,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 0.5.sp,
        lineHeight = 12.sp,
    )

val LocalCardOverflowReporter = staticCompositionLocalOf<((String) -> Unit)?> { null }

/** Probe used when no overflow reporter is provided: it does nothing. */
private val NoOverflowProbe: (TextLayoutResult) -> Unit = {}
private val CaptionRes =
    listOf(
        R.string.order_card_timer_cap_accept_in,
        R.string.order_card_timer_cap_new_for,
        R.string.order_card_timer_cap_due_in,
        R.string.order_card_timer_cap_ready_in,
        R.string.order_card_timer_cap_late_by,
        R.string.order_card_timer_cap_ready_for,
        R.string.order_card_timer_cap_out_for,
        R.string.order_card_timer_cap_since_order,
    )
// Resources of the long CTA labels, in the order of the key's long labels.
private val CtaLongRes =
    listOf(
        R.string.action_accept,
        R.string.action_start_preparing,
        R.string.action_mark_ready,
        R.string.action_out_for_delivery,
        R.string.action_complete,
    )
/**
 * Same length and order as CtaLongRes, with one short label per long one.
 */
private val CtaShortRes =
    listOf(
        R.string.action_accept_short,
        R.string.action_start_short,
        R.string.action_ready_short,
        R.string.action_out_short,
        R.string.action_complete_short,
    )
private val TagLogoSize = 12.dp
private val TagLogoInset = 3.dp
private val TagLogoGap = 4.dp
private val tabularNums: TextStyle
    /**
     * The "tnum" feature gives digits equal widths so changing figures do not shift sideways.
     */
    @Composable get() = LocalTextStyle.current.copy(fontFeatureSettings = "tnum")
private fun ctaStyle(tight: Boolean) =
    TextStyle(fontSize = if (tight) 12.5.sp else 13.sp, fontWeight = FontWeight.ExtraBold, lineHeight = if (tight) 15.5.sp else 16.sp)

private fun figureStyle(
    tight: Boolean,
    kitchenMode: Boolean,
) = TextStyle(
    fontSize = if (kitchenMode) 19.sp else if (tight) 16.sp else 17.sp,
    fontWeight = FontWeight.ExtraBold,
    fontFeatureSettings = "tnum",
    letterSpacing = (-0.4).sp,
    lineHeight = if (kitchenMode) 21.sp else 19.sp,
)

@Composable
private fun overflowProbe(stage: String): (TextLayoutResult) -> Unit {
    // Without a reporter every caller shares one no-op probe and nothing is remembered.
    val report = LocalCardOverflowReporter.current ?: return NoOverflowProbe
    // Keyed on reporter and stage so the probe keeps its identity across recompositions.
    return remember(report, stage) {
        { result ->
            val intrinsic = result.multiParagraph.intrinsics.minIntrinsicWidth
            if (result.hasVisualOverflow) {
                report(stage)
            } else if (result.size.width + 1 < intrinsic) {
                report("$stage (word broken)")
            }
        }
    }
}

@Composable
private fun rememberCardMetrics(
    width: Dp,
    inset: Boolean,
): CardMetrics {
    val density = LocalDensity.current
    val baseStyle = LocalTextStyle.current
    // A cache size of 0 turns off the measurer's own layout cache, since finished metrics are kept
    // in CardMetricsCache instead.
    val measurer = rememberTextMeasurer(0)
    // Localized copy joins the key, so a locale switch re-measures into a fresh slot
    // instead of reusing widths measured for other captions.
    val key =
        CardMetricsKey(
            width,
            density.density,
            density.fontScale,
            inset,
            CaptionRes.map { stringResource(it).uppercase(Locale.ROOT) },
            CtaLongRes.map { stringResource(it) },
            CtaShortRes.map { stringResource(it) },
            listOf(
                // Widest timer and hour-count samples.
                "188:88",
                stringResource(R.string.unit_hours_short, 88),
            ),
        )
    // getOrPut measures only when the key is absent, so cards with an identical key reuse one
    // result.
    return remember(key) {
        CardMetricsCache.getOrPut(key) { computeCardMetrics(key, measurer, baseStyle, density) }
    }
}

/**
 * The card's layout widths, measured from the text they render at the current font scale.
 */
private fun computeCardMetrics(key: CardMetricsKey, measurer: TextMeasurer, base: TextStyle, density: Density): CardMetrics {
    val tight = key.width < Sizes.orderCardComfortable
    val padH = if (tight) Spacing.cardPaddingHorizontalNarrow else Spacing.cardPaddingHorizontal
    val rowGap = if (tight) Spacing.cardRowGapNarrow else Spacing.cardRowGap
    val printTile = if (tight) Sizes.cardPrintTileNarrow else Sizes.cardPrintTile
    val ctaPadH = if (tight) CtaPaddingHNarrow else CtaPaddingH

    // For example, at 360dp wide with 16dp padding, in selection mode with an 8dp gap: 360 - 32 -
    // 28 = 300dp.
    val contentWidth = key.width - padH * 2 - (if (key.selectionMode) TickSize + rowGap else 0.dp)
    // Figures always get their full width, but captions count only up to cardTimerColumnMax. Both
    // sample lists must be non-empty, since maxOf throws on an empty list.
    val timerNeed = maxOf(
        key.figureSamples.maxOf { base.widthOf(density, measurer, it, figureStyle(tight, true)) } + MeasureSlack,
        minOf(key.captions.maxOf { base.widthOf(density, measurer, it, CaptionStyle) } + MeasureSlack, Sizes.cardTimerColumnMax),
    )
    val timerWidth = timerNeed.coerceAtLeast(if (tight) Sizes.cardTimerColumnNarrow else Sizes.cardTimerColumn)
    // Rendered CTA width per resource, padding included.
    val ctaWidths = (CtaLongRes + CtaShortRes).zip(key.longLabels + key.shortLabels).associate { (res, label) ->
        res to base.widthOf(density, measurer, label, ctaStyle(tight)) + ctaPadH * 2 + MeasureSlack
    }
    val ctaMinWidth = Sizes.cardCtaMinWidth
    // Labels pair with resources by position, and zip drops any extras. The key therefore needs
    // one long label per CtaLongRes entry and one short label per CtaShortRes entry, or getValue
    // throws.
    val ctaNeed = maxOf(ctaMinWidth, CtaShortRes.maxOf { ctaWidths.getValue(it) })
    val ctaFullNeed = CtaLongRes.maxOf { ctaWidths.getValue(it) }

    // The text column's share once the fixed columns, their gaps and a minimum text column that
    // grows with the font scale are taken out.
    val minTextColumn = Sizes.cardTextColumnMin * density.fontScale
    val textWidth = contentWidth - printTile - timerWidth - rowGap * 3 - minTextColumn
    // True when the leftover width, which can be negative, can't hold the widest short CTA.
    val fused = textWidth < ctaNeed

    // textWidth is clamped to at least ctaNeed, so a fused card still reports room for the widest
    // short CTA. The maxOf keeps the upper bound from falling below the lower, which would make
    // coerceIn throw.
    return CardMetrics(
        tight = tight,
        expansive = key.width >= Sizes.orderCardExpansive,
        padH = padH,
        gap = rowGap,
        printTile = printTile,
        timerWidth = timerWidth,
        ctaWidth = textWidth.coerceIn(ctaNeed, maxOf(ctaNeed, ctaFullNeed)),
        content = contentWidth,
        stacked = fused,
        labelWidth = ctaWidths,
    )
}

// Single-line width of the text in this style merged with the extra style.
private fun TextStyle.widthOf(density: Density, measurer: TextMeasurer, text: String, extra: TextStyle): Dp =
    with(density) {
        // No wrapping and a single line, so this is the text's full natural width in px, converted
        // to dp.
        measurer.measure(text, style = merge(extra), softWrap = false, maxLines = 1, density = density).size.width.toDp()
    }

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
                    // The scheduled time is passed only when scheduled is set, even if an instant
                    // exists.
                    CardText(
                        modifier = textModifier,
                        order = order,
                        channel = channel,
                        scheduledFor = if (scheduled) scheduledInstant else null,
                        dead = dead,
                        notPaid = notPaid,
                        driver = driver,
                        kitchenMode = kitchenMode,
                    )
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
                                // A null action draws no CTA at all.
                                if (action != null) {
                                    val labelRes = if (metrics.fits(action.labelRes, available)) action.labelRes
                                        else action.shortLabelRes
                                    // The short label is used when the full one doesn't fit; wrap
                                    // is true only when neither fits.
                                    Cta(
                                        action = action,
                                        label = stringResource(labelRes),
                                        wrap = !metrics.fits(labelRes, available),
                                        tight = metrics.tight,
                                        busy = isUpdating,
                                        onClick = remember(onStatusChange, order, action) {
                                            { onStatusChange(order.id, action.nextStatus) }
                                        },
                                        modifier = ctaModifier,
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

/**
 * Draws the dispatch strip with a label, a mm:ss countdown, the scheduled time and a progress bar.
 * A null startAt leaves the bar empty until scheduledAt is reached.
 */
@Composable
private fun CourierDispatchBand(
    scheduledAt: Instant,
    now: Instant,
    startAt: Instant?,
) {
    val locale = LocalStoreLocale.current
    // The band fills as scheduledAt approaches, measured over the span since startAt;
    // once due, the countdown is hidden and the band reads full.
    val remainingSec = Duration.between(now, scheduledAt).seconds.coerceAtLeast(0)
    // Null when startAt is missing or not before scheduledAt, so the division below never sees a
    // zero or negative span.
    val bufferSec = startAt?.let { Duration.between(it, scheduledAt).seconds }
        ?.takeIf { it > 0 }
    val fillFraction = when {
        // For example, a 600 s span with 150 s left gives 1 - 150/600 = 0.75. If now is still
        // before startAt, the raw value is negative and is clamped to 0.
        bufferSec != null -> (1f - remainingSec.toFloat() / bufferSec).coerceIn(0f, 1f)
        else -> 0f
    }
    // Also true once scheduledAt has passed, because remainingSec is floored at 0 above.
    val dispatching = remainingSec == 0L
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(statusNewBg)
            .padding(start = Sizes.orderCardSpine + Spacing.cardPaddingHorizontal, end = Spacing.cardPaddingHorizontal, top = 6.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            Icon(
                Icons.Default.LocalShipping,
                contentDescription = null,
                tint = statusNew,
                modifier = Modifier.size(15.dp),
            )
            // The weight lets the label absorb the spare width, so the countdown and the time keep
            // their natural size.
            Text(
                text = stringResource(
                    // Once due, the label swaps to a status word.
                    if (dispatching) R.string.shipday_status_dispatching
                    else R.string.courier_dispatching_in,
                ),
                color = statusNew,
                fontSize = FontSize.caption,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = 16.sp,
                modifier = Modifier.weight(1f),
                onTextLayout = overflowProbe("dispatch label"),
            )
            if (!dispatching) {
                // Minutes are not wrapped into hours, so 3725 s shows as "62:05" and 125 s as
                // "2:05".
                Text(
                    text = "%d:%02d".format(remainingSec / 60, remainingSec % 60),
                    color = textPrimary,
                    fontSize = FontSize.label,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-0.2).sp,
                    style = tabularNums,
                    // maxLines=1: never wrap the countdown vertically.
                    maxLines = 1,
                    softWrap = false,
                    lineHeight = 18.sp,
                    onTextLayout = overflowProbe("dispatch countdown"),
                )
            }
            Text(
                text = locale.formatTime(scheduledAt),
                color = textSecondary,
                fontSize = FontSize.tag,
                fontWeight = FontWeight.Bold,
                style = tabularNums,
                maxLines = 1,
                softWrap = false,
                lineHeight = 14.sp,
                onTextLayout = overflowProbe("dispatch time"),
            )
        }
        // The track stays full width, and the inner fill is clipped to the same pill shape so its
        // rounded end matches.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(Radius.pillShape)
                .background(surfaceRaised),
            contentAlignment = Alignment.TopStart,
        ) {
            // Due time reached → full bar.
            Box(
                modifier = Modifier
                    .fillMaxWidth(if (dispatching) 1f else fillFraction)
                    .height(4.dp)
                    .clip(Radius.pillShape)
                    .background(statusNew),
            )
        }
    }
}

@Composable
private fun CardText(
    modifier: Modifier,
    order: OrderDto,
    channel: SourceChannel,
    scheduledFor: Instant?,
    dead: Boolean,
    notPaid: Boolean,
    driver: String?,
    kitchenMode: Boolean,
) {
    // This is an exact, case-sensitive match. Any other status spelling shows no out-for-delivery
    // tag.
    val outForDelivery = order.status == "delivering"
    Column(modifier = modifier) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Spacing.tagGapCard),
            verticalArrangement = Arrangement.spacedBy(TagRowGap),
        ) {
            // Only one of these tags shows. When the courier status is promoted, it takes the
            // place of the out-for-delivery tag.
            when {
                isCourierStatusPromoted(order) -> CourierTag(order = order)
                outForDelivery -> OutForDeliveryTag()
            }
            if (scheduledFor != null) ScheduledTag(scheduledAt = scheduledFor)
            if (dead) CancellationBadge(order = order)

            // Metadata row: tags and [OrderNumber], in their own inner FlowRow, so the outer row
            // treats them as one item, placed after all the status tags, and they wrap only when
            // narrow.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(Spacing.tagGapCard),
                verticalArrangement = Arrangement.spacedBy(TagRowGap),
            ) {
                // Direct orders carry no source tag.
                if (channel != SourceChannel.DIRECT) SourceTag(channel)
                if (order.isTest) TestBadge()
                // Service word is hidden once the order is out for delivery.
                if (!outForDelivery) ServiceWord(order.orderType)
                // The order number is always shown, last in the row.
                OrderNumber(order)
            }
        }

        Spacer(Modifier.height(Spacing.hair))

        Text(
            text = order.customerName.ifBlank { stringResource(R.string.order_card_guest) },
            color = textPrimary,
            fontSize = if (kitchenMode) 19.sp else 17.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = (-0.25).sp,
            lineHeight = if (kitchenMode) 23.sp else 21.sp,
            onTextLayout = overflowProbe("customer name"),
        )
        Spacer(Modifier.height(MetaGap))
        MetaRow(order, notPaid, driver)
    }
}

/**
 * Small tinted chip naming the order's source channel, led by the channel logo when it has one.
 */
@Composable
internal fun SourceTag(
    channel: SourceChannel,
    modifier: Modifier = Modifier,
) {
    // These when expressions have no else branch, so any new SourceChannel value must be given
    // colours in both.
    val labelColor = when (channel) {
        SourceChannel.UBER_EATS -> providerUberEats
        SourceChannel.DOORDASH -> providerDoorDash
        SourceChannel.DIRECT -> textSecondary
    }
    val chipBg = when (channel) {
        SourceChannel.UBER_EATS -> providerUberEatsBg
        SourceChannel.DOORDASH -> providerDoorDashBg
        SourceChannel.DIRECT -> providerDirectBg
    }
    // A channel with a blank label is shown with the direct-source string.
    val label = channel.label.ifBlank { stringResource(R.string.order_source_direct) }
    val logoRes = channel.logoRes
    Row(
        modifier = modifier
            .heightIn(min = TagChipHeight)
            .clip(TagShape)
            .background(chipBg)
            .padding(
                start = if (logoRes != null) TagLogoInset else TagPaddingH,
                end = TagPaddingH,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (logoRes != null) {
            Image(
                painter = painterResource(logoRes),
                contentDescription = null,
                modifier = Modifier
                    .size(TagLogoSize)
                    .clip(RoundedCornerShape(3.dp)),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.width(TagLogoGap))
        }
        Text(
            text = label.uppercase(),
            color = labelColor,
            fontSize = FontSize.micro,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.6.sp,
            lineHeight = 12.sp,
            onTextLayout = overflowProbe("source tag"),
        )
    }
}

@Composable
internal fun ServiceWord(
    type: String
) {
    // Unknown service types fall back to the pickup label.
    val label = when (type) {
        "delivery" -> stringResource(R.string.order_type_delivery)
        "dine_in" -> stringResource(R.string.order_type_dine_in)
        else -> stringResource(R.string.order_type_pickup)
    }
    // This uses the same minimum height and vertical centring as StageChip, so the uncoloured word
    // matches the height of the chips.
    Text(
        text = label.uppercase(),
        color = textTertiary,
        fontSize = FontSize.micro,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 0.5.sp,
        lineHeight = 12.sp,
        modifier = Modifier
            .heightIn(min = TagChipHeight)
            .wrapContentHeight(Alignment.CenterVertically),
        onTextLayout = overflowProbe("service word"),
    )
}

@Composable
internal fun OrderNumber(
    order: OrderDto
) {
    // A non-blank shortCode wins; otherwise orderNumber is used only when positive and gets a "#"
    // prefix, so 42 shows as "#42".
    val number = order.shortCode
        ?.takeIf { it.isNotBlank() }
        ?: order.orderNumber.takeIf { it > 0 }?.let { "#$it" }
    // With a blank or missing shortCode and an orderNumber of zero or less, nothing is drawn at
    // all.
    if (number == null) return
    Text(
        text = number,
        color = textTertiary,
        fontSize = FontSize.micro,
        fontWeight = FontWeight.ExtraBold,
        lineHeight = 12.5.sp,
        style = tabularNums,
        modifier = Modifier
            .heightIn(min = TagChipHeight)
            .wrapContentHeight(Alignment.CenterVertically),
        onTextLayout = overflowProbe("order number"),
    )
}

/**
 * "SCHEDULED · 13:00" chip for a scheduled order. Label and colours come from
 * the `scheduled` order status style; the time is formatted with the store locale.
 */
@Composable
private fun ScheduledTag(
    scheduledAt: Instant
) {
    val meta = orderStatusStyle("scheduled")
    val locale = LocalStoreLocale.current
    StageChip(
        text = "${stringResource(meta.labelRes).uppercase()} · ${locale.formatTime(scheduledAt)}",
        fg = meta.fg,
        bg = meta.bg,
        logTag = "scheduled tag",
    )
}

/**
 * Green out-for-delivery tag.
 */
@Composable
private fun OutForDeliveryTag() {
    StageChip(
        text = stringResource(R.string.order_card_tag_out_for_delivery).uppercase(),
        fg = successInk,
        bg = successSubtle,
        logTag = "out-for-delivery tag",
    )
}

/**
 * Last-mile tag that mirrors the courier's ShipDay stage. Stage + colour come from the shared
 * [shipdayStage]/[stagePill] mapping.
 */
@Composable
private fun CourierTag(order: OrderDto) {
    val pill = stagePill(shipdayStage(order))
    StageChip(
        text = stringResource(pill.labelRes).uppercase(),
        fg = pill.fg,
        bg = pill.bg,
        logTag = "courier tag",
    )
}

/**
 * This is the shared pill for the scheduled, out-for-delivery and courier tags. logTag only labels
 * which chip overflowprobe reports.
 */
@Composable
private fun StageChip(
    text: String,
    fg: Color,
    bg: Color,
    logTag: String
) {
    // Modifier order matters here. heightIn comes before clip and background, so the pill fills at
    // least TagChipHeight. wrapContentHeight then centres the text inside that coloured box, and
    // padding comes last so the side space stays inside the background.
    Text(
        text = text,
        color = fg,
        fontSize = FontSize.micro,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 0.4.sp,
        lineHeight = 12.sp,
        style = tabularNums,
        modifier = Modifier
            .heightIn(min = TagChipHeight)
            .clip(Radius.pillShape)
            .background(bg)
            .wrapContentHeight(Alignment.CenterVertically)
            .padding(horizontal = BadgePaddingH),
        onTextLayout = overflowProbe(logTag),
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MetaRow(dto: OrderDto, notPaid: Boolean, extra: String?) {
    val storeLocale = LocalStoreLocale.current
    // Marketplace store name leads the row and is rendered bold.
    val store = dto.marketplaceStoreName?.trim()?.takeIf { it.isNotEmpty() }
    // Fixed order: store, item count, total, unpaid flag, then extra. Only the count and total are
    // always present.
    val parts = buildList {
        if (store != null) add(store)
        // The count is passed twice: once to pick the plural form and once as the format argument.
        add(
            pluralStringResource(
                R.plurals.order_item_count,
                dto.displayItemCount,
                dto.displayItemCount,
            )
        )
        add(formatPrice(dto.total, storeLocale))
        if (notPaid) add(stringResource(R.string.payment_not_paid))
        if (extra != null) add(extra)
    }
    FlowRow {
        // Each part is its own Text, so FlowRow wraps between parts and never inside one. The
        // separator is appended to the part before it, so a wrapped line never starts with " · ".
        parts.forEachIndexed { i, part ->
            val text = buildAnnotatedString {
                // Index 0 is the store name only when store is non-null, because it is added
                // first. Without the null check, the item count would turn bold.
                if (store != null && i == 0) {
                    withStyle(SpanStyle(color = TextPrimary, fontWeight = FontWeight.Bold)) {
                        append(part)
                    }
                } else {
                    append(part)
                }
                if (i < parts.lastIndex) {
                    withStyle(SpanStyle(color = TextTertiary)) { append(" · ") }
                }
            }
            Text(
                text = text,
                style = tabularNums,
                fontSize = FontSize.tag,
                fontWeight = FontWeight.SemiBold,
                color = TextSecondary,
                lineHeight = MetaLineHeight,
                onTextLayout = overflowProbe("meta line"),
            )
        }
    }
}

/**
 * Assigned driver's name, or null when no courier is assigned or the order is
 * finished. Reads dto.assignedDriverName, falling back to the Shipday snapshot
 * courierName.
 */
private fun driverName(dto: OrderDto): String? {
    // A finished order never shows a driver, even when one is assigned.
    if (dto.status in FinishedStatuses) return null
    // courierName is used only when assignedDriverName is null. A blank assignedDriverName still
    // yields null after trimming.
    val full = dto.assignedDriverName ?: dto.shipday?.courierName
    return full?.trim()?.takeIf { it.isNotEmpty() }
}

@Composable
private fun SelectionTick(selected: Boolean) {
    Box(
        modifier = Modifier
            .size(TickSize)
            .clip(CircleShape)
            .background(if (selected) Primary else SurfaceInset),
        contentAlignment = Alignment.Center,
    ) {
        // An unselected tick is an empty circle with no content description.
        if (selected) {
            Icon(
                Icons.Default.Check,
                contentDescription = stringResource(R.string.order_card_selected),
                tint = Color.White,
                modifier = Modifier.size(TickGlyph),
            )
        }
    }
}

@Composable
private fun PrintTile(narrow: Boolean, printing: Boolean, onClick: () -> Unit) {
    val shape = if (narrow) Radius.controlNarrowShape else Radius.chipShape
    val tile = if (narrow) Sizes.cardPrintTileNarrow else Sizes.cardPrintTile
    // Clip comes before background so the fill follows the shape. The border gets the same shape
    // so its outline matches.
    Box(
        modifier = Modifier
            .size(tile)
            .bounceClick(!printing, 0.85f, onClick = onClick)
            .clip(shape)
            .background(SurfaceInset)
            .border(BorderHairline, Border, shape),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner takes the icon's place inside the same fixed-size tile, so the layout does
        // not shift while printing.
        if (printing) {
            CircularProgressIndicator(
                modifier = Modifier.size(BusySpinner),
                strokeWidth = BusySpinnerStroke,
                color = Primary,
            )
        } else {
            Icon(
                Icons.Default.Print,
                contentDescription = stringResource(R.string.order_card_reprint),
                modifier = Modifier.size(if (narrow) PrintGlyphNarrow else PrintGlyph),
                tint = TextSecondary,
            )
        }
    }
}

/**
 * Blank or unparseable text yields null, so the derived clock drops that field instead of failing.
 */
private fun parseInstantOrNull(raw: String?): Instant? =
    raw?.takeIf { it.isNotBlank() }?.let {
        try {
            Instant.parse(it)
        } catch (_: Exception) {
            null
        }
    }

/**
 * Parse a scheduled window timestamp. Accepts an ISO instant, an offset date-time, or a zone-less
 * local date-time, which is read as UTC, unlike [parseInstantOrNull].
 */
private fun parseScheduledOrNull(raw: String?): Instant? {
    if (raw.isNullOrBlank()) return null
    // The strictest format is tried first. A string carrying an offset parses as that instant, and
    // only a bare local date-time falls through to UTC.
    runCatching { Instant.parse(raw) }.getOrNull()?.let { return it }
    runCatching { java.time.OffsetDateTime.parse(raw).toInstant() }.getOrNull()?.let { return it }
    return runCatching { java.time.LocalDateTime.parse(raw).toInstant(java.time.ZoneOffset.UTC) }.getOrNull()
}

/**
 * Pure derivation of an order's clock and deadline windows. A null field means "no deadline for this
 * state", it never invents one.
 */
private fun orderClock(
    order: OrderDto,
    created: Instant? = parseInstantOrNull(order.createdAt),
    updated: Instant? = parseInstantOrNull(order.updatedAt),
    expires: Instant? = parseInstantOrNull(order.expiresAt),
    readyAt: Instant? = parseInstantOrNull(order.estimatedReadyAt),
    scheduled: Instant? = parseScheduledOrNull(order.scheduledFor),
    pickedUp: Instant? = parseInstantOrNull(order.pickedUpAt),
    promised: Instant? = parseInstantOrNull(order.promisedDeliveryAt),
): OrderClock {
    // Any status not listed here, including "confirmed", "preparing" and unrecognised strings, is
    // treated as KITCHEN.
    val stage = when (order.status) {
        "pending" -> Stage.NEW
        "ready" -> Stage.READY
        "delivering" -> Stage.OUT
        in FinishedStatuses -> Stage.DONE
        else -> Stage.KITCHEN
    }

    // Accept deadline: only a pending marketplace order waits on `expiresAt`.
    val acceptBy = if (stage == Stage.NEW && expires != null && SourceChannel.from(order.source).isMarketplace) {
        expires
    } else {
        null
    }

    // Kitchen deadline: a kitchen order's estimated ready time.
    val kitchenDue = if (stage == Stage.KITCHEN) readyAt else null

    // Scheduled window: applies to NEW/KITCHEN orders only when neither an accept-by nor a kitchen ETA applies.
    val scheduledFor = if (acceptBy == null && kitchenDue == null && (stage == Stage.NEW || stage == Stage.KITCHEN)) {
        scheduled
    } else {
        null
    }

    // Handoff clock + promised delivery by stage. READY counts from `updatedAt`, OUT from `pickedUpAt`,
    // falling back to `updatedAt`.
    val handoffSince = when (stage) {
        Stage.READY -> updated
        // Without a pickup time, the delivering clock starts at the last update.
        Stage.OUT -> pickedUp ?: updated
        else -> null
    }
    // Pickup orders get no promise, so a ready pickup order goes late only by the idle span.
    val promisedBy = if ((stage == Stage.READY || stage == Stage.OUT) && order.orderType == "delivery") promised else null

    // OrderClock takes these positionally and most of them are Instant?, so swapping two arguments
    // still compiles; keep this order in step with its constructor.
    return OrderClock(stage, created, acceptBy, scheduledFor, kitchenDue, handoffSince, promisedBy)
}

/**
 * A missing deadline never passes, and reaching it exactly does not yet count as passed.
 */
private fun isPassed(now: Instant, deadline: Instant?): Boolean = deadline != null && now.isAfter(deadline)

/** True once [since] is more than [seconds] behind [now]. The estimate-free late signal. */
private fun isOlderThan(now: Instant, since: Instant?, seconds: Long): Boolean =
    since != null && ChronoUnit.SECONDS.between(since, now) > seconds

/**
 * The order's overdue predicate, stage-anchored against the caller's clock (see [isOrderLate]).
 */
private fun isLate(clock: OrderClock, now: Instant): Boolean =
    when (clock.stage) {
        Stage.KITCHEN -> {
            // A vendor-set prep ETA is the signal when it exists; otherwise the scheduled window;
            // otherwise the order's age since placement.
            when {
                clock.readyAt != null -> isPassed(now, clock.readyAt)
                clock.scheduledFor != null -> isPassed(now, clock.scheduledFor)
                else -> isOlderThan(now, clock.placedAt, KitchenWindowSeconds)
            }
        }
        // A NEW order is late only by its own promise: the marketplace accept deadline, or the
        // scheduled window.
        Stage.NEW -> isPassed(now, clock.acceptBy) || isPassed(now, clock.scheduledFor)
        // A delivering order is late only once its promised time passes.
        Stage.OUT -> isPassed(now, clock.promisedBy)
        // A ready order is late once its promised time passes, or, without one, after the idle span
        // since handoff.
        Stage.READY -> {
            if (clock.promisedBy != null) isPassed(now, clock.promisedBy) else isOlderThan(now, clock.handoffSince, KitchenWindowSeconds)
        }
        Stage.DONE -> false
    }

/** Whether an order is past its operational due time, see [isLate] for the per-stage rules. `now`
 * is sampled once by the caller; the default samples at the call for a one-shot read. */
fun isOrderLate(order: OrderDto, now: Instant = Instant.now()): Boolean = isLate(orderClock(order), now)

/**
 * The timer a card shows right now: the m:ss [figure], its caption, the bar fill and, from 100
 * minutes on, the whole [hours] shown in place of the figure.
 */
private data class CardTimer(
    val figure: String,
    val captionRes: Int,
    val progress: Float,
    val hours: Long?,
    val overdue: Boolean = false,
) {
    /** An overdue timer's caption takes the late colour, whatever its column's colour. */
    val alert: Boolean get() = overdue
}

/**
 * Resolve a pure [OrderClock] to the timer it renders right now, null once terminal.
 *
 * Priority: accept deadline, then kitchen ETA, then scheduled window, then for READY/OUT a lapsed
 * promise or the time since handoff, and finally the age since placement.
 */
private fun resolveTimer(clock: OrderClock, now: Instant): CardTimer? {
    // Finished orders render no timer at all.
    if (clock.stage == Stage.DONE) return null

    // Accept deadline: counts down to `acceptBy`, filling over the window from placement; with no known
    // window the bar is full.
    clock.acceptBy?.let { deadline ->
        val left = ChronoUnit.SECONDS.between(now, deadline).coerceAtLeast(0)
        // A deadline at or before placement gives no usable window, so it is treated as unknown
        // rather than divided by a zero or negative span.
        val window = clock.placedAt?.let { ChronoUnit.SECONDS.between(it, deadline) }?.takeIf { it > 0 }
        // Example: placed 10:00, deadline 10:10, now 10:07 gives window 600, left 180 and fraction
        // 0.7. Without a window the bar is full here, unlike countdown, which starts empty.
        val fraction = if (window != null) 1f - (left.toFloat() / window) else 1f
        return CardTimer(mmss(left), R.string.order_card_timer_cap_accept_in, fraction.coerceIn(0f, 1f), pastMinutes(left))
    }

    // Kitchen ETA: `in m:ss` draining to overdue.
    clock.readyAt?.let { eta ->
        return countdown(eta, clock.placedAt, now, R.string.order_card_timer_cap_ready_in, inHours = false)
    }

    // Scheduled window -> `due in`, with the value in whole hours.
    clock.scheduledFor?.let { due ->
        return countdown(due, clock.placedAt, now, R.string.order_card_timer_cap_due_in, inHours = true)
    }

    // A ready / delivering order past its promised time reads `late by`.
    if (clock.stage == Stage.READY || clock.stage == Stage.OUT) {
        // The check is strictly after the promise; at the exact instant the order still counts up
        // from handoff.
        clock.promisedBy?.takeIf { now.isAfter(it) }?.let { by ->
            val late = ChronoUnit.SECONDS.between(by, now)
            return CardTimer(mmss(late), R.string.order_card_timer_cap_late_by, 1f, pastMinutes(late), overdue = true)
        }
        // Otherwise count up from the handoff.
        if (clock.handoffSince != null) {
            val caption = if (clock.stage == Stage.READY) {
                R.string.order_card_timer_cap_ready_for
            } else {
                R.string.order_card_timer_cap_out_for
            }
            return countUp(clock.handoffSince, now, caption)
        }
    }

    // No deadline: count up from placement.
    val since = clock.placedAt ?: return null
    val caption = if (clock.stage == Stage.NEW) R.string.order_card_timer_cap_new_for else R.string.order_card_timer_cap_since_order
    return countUp(since, now, caption)
}

/**
 * A countdown to [deadline] whose fill climbs 0 -> 1 across the window from [placedAt]; once the
 * deadline has passed it reads `late by`.
 */
private fun countdown(deadline: Instant, placedAt: Instant?, now: Instant, caption: Int, inHours: Boolean): CardTimer {
    val left = ChronoUnit.SECONDS.between(now, deadline)
    if (left < 0) {
        val late = abs(left)
        // In hours mode the overdue value is whole hours and null under one hour; otherwise the
        // 100-minute rule of pastMinutes applies.
        val over = if (inHours) {
            (late / 3600).takeIf { it > 0 }
        } else {
            // pastMinutes yields whole hours, not minutes, and only from 6000 s on: 5999 s gives
            // null, 6000 s gives 1, 7200 s gives 2.
            pastMinutes(late)
        }
        return CardTimer(mmss(late), R.string.order_card_timer_cap_late_by, 1f, over, overdue = true)
    }
    val total = placedAt?.let { ChronoUnit.SECONDS.between(it, deadline) }?.takeIf { it > 0 }
    val fraction = if (total != null) 1f - (left.toFloat() / total) else 0f
    // Example: 5400 s left gives 1 in hours mode, and anything under 3600 s gives null.
    val value = if (inHours) {
        (left / 3600).takeIf { it > 0 }
    } else {
        pastMinutes(left)
    }
    return CardTimer(mmss(left), caption, fraction.coerceIn(0f, 1f), value)
}

/**
 * A since-time counter (elapsed since [since]) whose fill climbs 0 -> 1 over the [KitchenWindowSeconds]
 * span. `value` echoes whole hours once it crosses 100 minutes.
 */
private fun countUp(since: Instant, now: Instant, caption: Int): CardTimer {
    // A since time in the future clamps to 0, so the card shows 0:00 instead of a negative count.
    val secondsSince = ChronoUnit.SECONDS.between(since, now).coerceAtLeast(0)
    // Example: 600 s elapsed over the 1200 s window fills half the bar; past 1200 s the bar stays
    // full.
    val fraction = (secondsSince.toFloat() / KitchenWindowSeconds).coerceIn(0f, 1f)
    return CardTimer(mmss(secondsSince), caption, fraction, pastMinutes(secondsSince))
}

/** Whole hours once at least 100 minutes have gone by, null before that. */
private fun pastMinutes(seconds: Long): Long? = if (seconds < 6000L) null else seconds / 3600

/**
 * Minutes do not wrap into hours, so 3725 s renders "62:05". Every caller passes non-negative
 * seconds.
 */
private fun mmss(totalSeconds: Long): String = "%d:%02d".format(totalSeconds / 60, totalSeconds % 60)

// Status ink: late and scheduled win, then the order's status decides.
private fun queueInk(order: OrderDto, late: Boolean, scheduled: Boolean): Color = when {
    // Order matters here. Lateness and scheduling override the status, and an unrecognised status
    // falls back to the done ink.
    late -> statusLate
    scheduled -> statusScheduled
    order.status == "cancelled" -> statusCancelled
    order.status == "completed" -> statusDone
    order.status == "pending" -> statusNew
    order.status in HandoffStatuses -> successDeep
    order.status in KitchenStatuses -> warningStrong
    else -> statusDone
}

/**
 * CTA fill: a late order takes the late colour, a kitchen order the primary colour, and the rest
 * their status ink.
 */
private fun ctaFill(order: OrderDto, late: Boolean): Color = when {
    // Lateness is settled here, so queueInk is called with late=false and scheduled=false, and the
    // scheduled ink never reaches the button.
    late -> statusLate
    order.status in KitchenStatuses -> primary
    else -> queueInk(order, late = false, scheduled = false)
}

/** The next-status action for an order, or null if it's terminal / has no forward action. */
internal fun getStatusAction(order: OrderDto, now: Instant = Instant.now()): StatusAction? = statusAction(order, isOrderLate(order, now))

/** The next-status action given an already computed lateness verdict [late]. */
private fun statusAction(order: OrderDto, late: Boolean): StatusAction? {
    val fill = ctaFill(order, late)
    val source = SourceChannel.from(order.source)
    return if (source.isMarketplace) {
        // Marketplace orders only offer Accept and, when the platform allows it, Mark Ready.
        when {
            order.status == "pending" -> StatusAction(R.string.action_accept, R.string.action_accept_short, "confirmed", fill)
            // Without the platform flag a confirmed marketplace order has no action, and later
            // statuses never get one.
            order.status == "confirmed" && order.marketplaceCanMarkReady -> StatusAction(R.string.action_mark_ready, R.string.action_ready_short, "ready", fill)
            else -> null
        }
    } else {
        when (order.status) {
            // Courier-controlled orders skip `preparing` and go straight to ready; past ready they
            // have no local advance.
            "pending" -> StatusAction(R.string.action_accept, R.string.action_accept_short, "confirmed", fill)
            "confirmed" -> if (order.courierControlled) {
                StatusAction(R.string.action_mark_ready, R.string.action_ready_short, "ready", fill)
            } else {
                StatusAction(R.string.action_start_preparing, R.string.action_start_short, "preparing", fill)
            }
            "preparing" -> StatusAction(R.string.action_mark_ready, R.string.action_ready_short, "ready", fill)
            // Delivery walks `ready -> delivering -> completed`; pickup completes here.
            "ready" -> if (order.courierControlled) null else if (order.orderType == "delivery") {
                // Advance to `delivering`. Complete (`delivering -> completed`) is the next tap,
                // surfaced by the delivering branch below once the order reads `delivering`.
                StatusAction(R.string.action_out_for_delivery, R.string.action_out_short, "delivering", fill)
            } else {
                StatusAction(R.string.action_complete, R.string.action_complete_short, "completed", fill)
            }
            "delivering" -> if (order.courierControlled) null else StatusAction(R.string.action_complete, R.string.action_complete_short, "completed", fill)
            else -> null
        }
    }
}

/**
 * The order's payment state, read case-insensitively from the trimmed payment status and method.
 * A refund maps to `UNKNOWN`. When both fields are absent, a marketplace order reads `PAID`; any other
 * order without a payment signal stays `UNKNOWN`.
 */
fun paymentState(order: OrderDto): PaymentState {
    // Values are trimmed and lowercased, so " PAID " matches "paid". A blank value becomes "",
    // matches none of the lists and falls through to the absent-field check.
    val status = order.paymentStatus?.trim()?.lowercase()
    val method = order.paymentMethod?.trim()?.lowercase()
    return when {
        status in setOf("paid", "completed", "succeeded") -> PaymentState.PAID
        status == "unpaid" || status == "pending" || status == "failed" -> PaymentState.NOT_PAID
        // The method check runs before the refund check, so a cash order whose status reads
        // "refunded" comes out NOT_PAID, while an explicit paid status still beats cash.
        method == "cash" -> PaymentState.NOT_PAID
        // Refunded / partially refunded -> UNKNOWN.
        status in setOf("refunded", "partially_refunded") -> PaymentState.UNKNOWN
        // Both fields absent and marketplace-sourced -> settled by the platform.
        status.isNullOrBlank() && method.isNullOrBlank() && SourceChannel.from(order.source).isMarketplace -> PaymentState.PAID
        else -> PaymentState.UNKNOWN
    }
}

@Composable
fun timeAgo(isoDate: String): String {
    // This is read before the try block because Compose does not allow composable calls inside
    // try/catch.
    val justNow = stringResource(R.string.time_ago_just_now)
    return try {
        val created = Instant.parse(isoDate)
        val now = Instant.now()
        // A timestamp in the future gives a negative count and reads as just now. 90 minutes reads
        // "1h", and 1500 minutes reads "1d".
        val dMins = ChronoUnit.MINUTES.between(created, now)
        when {
            dMins < 1 -> justNow
            dMins < 60 -> "${dMins}m"
            dMins < 1440 -> "${dMins / 60}h"
            else -> "${dMins / 1440}d"
        }
    } catch (_: Exception) {
        ""
    }
}

fun formatPrice(cents: Int, storeLocale: StoreLocale): String = storeLocale.formatMoney(cents)

// ── Reusable sub-composables ─────────────────────────────────────────────────

/**
 * Small pill marking a test order. The label comes from the string
 * resources; the background color uses the theme's [primary] token.
 */
@Composable
fun TestBadge() {
    // Modifier order matters: clipping before the background rounds the fill, and padding after it
    // keeps the padding inside the colored pill.
    Box(
        modifier = Modifier
            .heightIn(min = TagChipHeight)
            .clip(Radius.pillShape)
            .background(primary)
            .padding(horizontal = Spacing.sm),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text       = stringResource(R.string.order_test_badge),
            color      = Color.White,
            fontSize   = FontSize.micro,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp,
            lineHeight = 13.sp,
            onTextLayout = overflowProbe("test badge")
        )
    }
}

/**
 * Small provenance chip for an order.
 *
 * Marketplace orders get a brand-colored pill. Other channels show no chip
 * unless [force] is set, in which case they get a neutral pill.
 */
@Composable
internal fun SourceChip(channel: SourceChannel, force: Boolean = false) {
    // Non-marketplace channels render nothing unless forced, so callers can pass any channel
    // without checking first.
    if (!channel.isMarketplace && !force) return
    // Only marketplace channels take brand colors; a forced non-marketplace channel gets the
    // neutral inset pill.
    val isExternal = channel.isMarketplace
    // channels without a label of their own fall back to the generic
    // direct-order label
    val label       = channel.label.ifBlank { stringResource(R.string.order_source_direct) }
    // If both the channel label and the fallback string are blank, no chip is drawn rather than an
    // empty pill.
    if (label.isBlank()) return
    Box(
        modifier = Modifier
            .clip(Radius.pillShape)
            .background(if (isExternal) channel.brand else surfaceInset)
            .padding(horizontal = Spacing.sm, vertical = Spacing.xxs),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = label,
            color = if (isExternal) channel.onBrand else textSecondary,
            fontSize = FontSize.micro,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.3.sp,
            lineHeight = 13.sp
        )
    }
}

@Composable
fun OrderTypeBadge(orderType: String) {
    // Matching is exact and case-sensitive; any other value, including an empty or unknown string,
    // falls through to the pickup label and info colors.
    val (label, bg, fg) = when (orderType) {
        "delivery" -> Triple(
            stringResource(R.string.order_type_delivery),
            `is`.spatula.merchant.ui.theme.warningLight,
            `is`.spatula.merchant.ui.theme.warningStrong
        )
        "dine_in" -> Triple(
            stringResource(R.string.order_type_dine_in),
            `is`.spatula.merchant.ui.theme.successLight,
            `is`.spatula.merchant.ui.theme.successStrong
        )
        else -> Triple(
            stringResource(R.string.order_type_pickup),
            `is`.spatula.merchant.ui.theme.infoLight,
            `is`.spatula.merchant.ui.theme.info
        )
    }
    // The pill modifiers sit on the Text itself, in the same clip, background, padding order as
    // the Box-based chips.
    Text(
        text          = label,
        modifier      = Modifier
            .clip(Radius.pillShape)
            .background(bg)
            .padding(horizontal = Spacing.sm, vertical = Spacing.xxs),
        color         = fg,
        fontSize      = FontSize.tag,
        fontWeight    = FontWeight.SemiBold,
        lineHeight    = 14.sp
    )
}

/** Pill badge marking an order as cancelled or as having a failed payment. */
@Composable
fun CancellationBadge(order: OrderDto) {
    // Any status other than "cancelled" gets the payment-failed label, so the caller must show
    // this badge only for those two cases.
    val label = when (order.status) {
        "cancelled" -> stringResource(R.string.order_badge_cancelled)
        else -> stringResource(R.string.order_badge_payment_failed)
    }
    // Clip comes before background so the fill takes the pill shape; swapping them paints a square
    // behind the rounded clip.
    Box(
        modifier = Modifier
            .heightIn(min = TagChipHeight)
            .clip(Radius.pillShape)
            .background(statusCancelled)
            .padding(horizontal = Spacing.sm),
        contentAlignment = Alignment.Center
    ) {
        // White text relies on the statusCancelled fill for contrast.
        Text(
            text = label,
            color = Color.White,
            fontSize = FontSize.micro,
            fontWeight = FontWeight.Bold,
            letterSpacing = (0.5).sp,
            lineHeight = 13.sp,
            onTextLayout = overflowProbe("cancelled badge"),
        )
    }
}

// Caption, figure and (on expansive cards) a progress bar, on a tinted background.
@Composable
private fun TimerColumn(
    timer: CardTimer,
    color: Color,
    metrics: CardMetrics,
    kitchenMode: Boolean,
) {
    // Clip comes before background so the 10% tint follows the rounded shape.
    Column(
        modifier = Modifier
            .width(metrics.timerWidth)
            .clip(Radius.controlShape)
            .background(color.copy(alpha = 0.1f))
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Locale.ROOT keeps the uppercasing the same on every device locale. An alert caption
        // switches to the late colour whatever the column colour is.
        Text(
            text = stringResource(timer.captionRes).uppercase(Locale.ROOT),
            modifier = Modifier.padding(bottom = TimerCaptionGap),
            color = if (timer.alert) statusLate else color.copy(alpha = 0.75f),
            textAlign = TextAlign.Center,
            style = LocalTextStyle.current.merge(CaptionStyle),
            onTextLayout = overflowProbe("timer caption"),
        )
        // Whole hours get the short hours unit; otherwise the timer's own figure.
        val figure = timer.hours?.let { stringResource(R.string.unit_hours_short, it.toInt()) }
            ?: timer.figure
        // The figure stays on one line; it is never wrapped inside the fixed-width column.
        Text(
            text = figure,
            color = color,
            softWrap = false,
            maxLines = 1,
            style = LocalTextStyle.current.merge(figureStyle(metrics.tight, kitchenMode)),
            onTextLayout = overflowProbe("timer figure"),
        )
        // Only expansive cards get the progress bar; the others show caption and figure alone.
        if (metrics.expansive) {
            Spacer(Modifier.height(TimerBarGapTop))
            // The full-width track in the border colour; the fill is drawn over it from the start
            // edge.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(Sizes.cardProgressBar)
                    .clip(Radius.pillShape)
                    .background(border)
            ) {
                // Only a positive fraction draws the fill; at zero or below, the bare track shows.
                // fillMaxWidth takes a share of the track width, so 0.5 fills half of it.
                if (timer.progress > 0f) {
                    Box(
                        Modifier
                            .fillMaxWidth(timer.progress)
                            .fillMaxHeight()
                            .clip(Radius.pillShape)
                            .background(color)
                    )
                }
            }
        }
    }
}

// ---- CTA button ----------------------------------------------------------

// The button wraps its label instead of collapsing: it grows taller, never wider.
@Composable
private fun Cta(
    action: StatusAction,
    label: String,
    wrap: Boolean,
    tight: Boolean,
    busy: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // heightIn, not a fixed height: the button floors at the card CTA height
    // but grows if the label needs more than that.
    val minTouch = modifier.heightIn(min = Sizes.cardCtaHeight)
    // Order matters: clip and background follow the click handler and precede padding, so the tint
    // fills the padded area within the rounded shape. Busy both disables the click and greys the
    // background.
    val pressable = minTouch
        .bounceClick(enabled = !busy, pressedScale = 0.96f, onClick = onClick)
        .clip(Radius.controlShape)
        .background(if (busy) textSecondary else action.color)
        .padding(
            horizontal = if (tight) CtaPaddingHNarrow else CtaPaddingH,
            vertical = if (wrap) CtaWrapPaddingV else 0.dp,
        )

    Box(modifier = pressable, contentAlignment = Alignment.Center) {
        if (busy) {
            // While busy, a spinner replaces the label and clicks are disabled.
            CircularProgressIndicator(
                modifier = Modifier.size(BusySpinner),
                color = Color.White,
                strokeWidth = BusySpinnerStroke,
            )
        } else {
            Text(
                text = label,
                color = Color.White,
                // Wrapping is opt-in: otherwise the label is clamped to one line.
                maxLines = if (wrap) Int.MAX_VALUE else 1,
                textAlign = TextAlign.Center,
                softWrap = wrap,
                style = LocalTextStyle.current.merge(ctaStyle(tight)),
                onTextLayout = overflowProbe("button label"),
            )
        }
    }
}
