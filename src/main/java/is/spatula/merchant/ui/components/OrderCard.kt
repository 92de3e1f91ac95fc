package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.FontSize
import java.util.Locale

/**
 * 20 minutes in seconds, which is 1200.
 */
private const val STALE_SECONDS = 20 * 60L
private val CtaPaddingH = 15.dp
private val CtaPaddingHNarrow = 13.dp
private val CtaWrapPaddingV = 4.dp
private val TagPaddingH = 7.dp
private val TagShape = RoundedCornerShape(5.dp)
private val TagChipHeight = 16.dp
private val TagRowGap = 4.dp
private val BadgePaddingH = 7.dp
private val MetaLineHeight = 15.sp
private val TickSize = 20.dp
private val TickGlyph = 14.dp
private val PrintGlyph = 18.dp
private val PrintGlyphNarrow = 17.dp
private val BusySpinner = 16.dp
private val BusySpinnerStroke = 2.dp
private val BorderHairline = 1.dp
private val BorderSelected = 1.5.dp
private val TimerCaptionGap = 1.dp
private val TimerBarGapTop = 5.dp
private val MetaGap = 1.dp
private val StripGapTop = 9.dp
private val StripGapExtra = 3.dp
private val MeasureSlack = 2.dp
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
    )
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
