package `is`.spatula.merchant.ui.components

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.Sizes
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.SpatulaType

// Width of the selection tick, reserved in selection mode.
private val TickSize = 40.dp

// Slack so TextMeasurer rounding can't wrap a label by a fraction of a pixel.
private val MeasureSlack = 1.dp

private val CtaPaddingH = 15.dp

private val CtaPaddingHNarrow = 13.dp

// Resources of the long CTA labels, in the order of the key's long labels.
private val CtaLongRes = listOf(R.string.order_cta_ready)

// Resources of the short CTA labels, in the order of the key's short labels.
private val CtaShortRes = listOf(R.string.order_cta_start, R.string.order_cta_complete, R.string.order_cta_collect)

private val CaptionStyle = SpatulaType.captionLabel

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
    // 48 = 280dp.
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
        rowGap = rowGap,
        printTile = printTile,
        timerWidth = timerWidth,
        textWidth = textWidth.coerceIn(ctaNeed, maxOf(ctaNeed, ctaFullNeed)),
        contentWidth = contentWidth,
        fused = fused,
        ctaWidths = ctaWidths,
    )
}

// Single-line width of the text in this style merged with the extra style.
private fun TextStyle.widthOf(density: Density, measurer: TextMeasurer, text: String, extra: TextStyle): Dp =
    with(density) {
        // No wrapping and a single line, so this is the text's full natural width in px, converted
        // to dp.
        measurer.measure(text, style = merge(extra), softWrap = false, maxLines = 1, density = density).size.width.toDp()
    }
