package `is`.spatula.merchant.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.locale.LocalStoreLocale
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.ui.theme.Border
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Primary
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Sizes
import `is`.spatula.merchant.ui.theme.SurfaceInset
import `is`.spatula.merchant.ui.theme.TextPrimary
import `is`.spatula.merchant.ui.theme.TextSecondary
import `is`.spatula.merchant.ui.theme.TextTertiary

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

/** Single-use sizes for the meta row, selection tick and print tile. */
private val MetaLineHeight = 13.sp

private val TickSize = 22.dp
private val TickGlyph = 13.dp
private val PrintGlyph = 16.dp
private val PrintGlyphNarrow = 13.dp
private val BusySpinner = 14.dp
private val BusySpinnerStroke = 2.dp
private val BorderHairline = 0.5.dp
