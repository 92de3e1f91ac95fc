package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.locale.LocalStoreLocale
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.feature.orderdetail.shipdayStage
import `is`.spatula.merchant.feature.orderdetail.stagePill
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.successInk
import `is`.spatula.merchant.ui.theme.successSubtle
import `is`.spatula.merchant.ui.theme.textTertiary
import java.time.Instant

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
    val ctx = LocalStoreLocale.current
    StageChip(
        text = "${stringResource(meta.labelRes).uppercase()} · ${ctx.formatTime(scheduledAt)}",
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
