/*
 * Holds the shared pieces the takeover screens are built from. These are layout and colour
 * constants, the reject reasons, a money formatter, small order details (loyalty badge, address,
 * note banner, item list), the reject confirmation dialog, and the big button and chip. Only
 * RejectConfirm remembers anything, the picked reason while it is shown. Money is always cents
 * passed through the StoreLocale's formatter. rejectReasons supplies both the dialog's label
 * resources and the apiValue strings handed to onConfirm.
 */
package `is`.spatula.merchant.feature.takeover

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.StickyNote2
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.locale.StoreLocale
import `is`.spatula.merchant.core.network.models.OrderItemDto
import `is`.spatula.merchant.ui.components.bounceClick
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.darkSurface10
import `is`.spatula.merchant.ui.theme.darkSurface20
import `is`.spatula.merchant.ui.theme.darkSurface80
import `is`.spatula.merchant.ui.theme.error
import `is`.spatula.merchant.ui.theme.warning

/** Widest a one-column takeover gets, so lines stay readable on a large tablet. */
internal val TAKEOVER_CONTENT_MAX_WIDTH = 640.dp

/** Fill of the reject buttons: the error red, so rejecting never reads like accepting. */
internal val rejectFill: Color = error

/** Border of the ghost reject buttons. */
internal val RejectOutline: Color = error.copy(alpha = 0.5f)

/** Reasons a merchant can give for a reject; the value is sent as the cancellation reason. */
internal val rejectReasons = listOf(
    SchedRejectReason(R.string.takeover_reject_reason_busy, "too_busy"),
    SchedRejectReason(R.string.takeover_reject_reason_sold_out, "item_unavailable"),
    SchedRejectReason(R.string.takeover_reject_reason_closing, "closing_soon"),
    SchedRejectReason(R.string.takeover_reject_reason_other, "other"),
)

/** The store's money format; the takeovers pass the locale they already hold. */
internal fun formatMoney(cents: Int, locale: StoreLocale): String = locale.formatMoney(cents)

/** Tells staff this customer has ordered before, and how often. */
@Composable
internal fun LoyalCustomerBadge(orderCount: Int) {
    // A small dark pill with a star, sized to sit inline next to the customer's name.
    Row(
        modifier = Modifier.clip(Radius.pillShape).background(darkSurface20).padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(Icons.Filled.Star, null, Modifier.size(12.dp), tint = warning)
        // orderCount both picks the plural form and is the number inserted into it.
        Text(
            pluralStringResource(R.plurals.takeover_loyal_customer, orderCount, orderCount),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Where a delivery goes, the unit first when it is known. */
@Composable
internal fun DeliveryAddressBlock(address: String, unitNumber: Int?) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(Icons.Filled.LocationOn, null, Modifier.size(16.dp), tint = darkSurface80)
        // With a unit number, the resource combines the unit and the address; a null unit shows
        // the address alone. Only null is tested, so a unit of 0 is still shown.
        Text(
            unitNumber?.let { stringResource(R.string.takeover_unit_address, it, address) } ?: address,
            color = Color.White,
            fontSize = 14.sp,
        )
    }
}

/** The customer's note, tinted so it is not missed before the kitchen starts. */
@Composable
internal fun OrderNoteBanner(note: String) {
    // The banner spans the full width, tinted warning at 25% alpha, with an icon in the solid
    // warning colour.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(warning.copy(alpha = 0.25f)).padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Filled.StickyNote2, null, Modifier.size(16.dp), tint = warning)
        Text(note, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The order's lines with their options, priced in the store's money. [premium] is the roomier
 * type of wide layouts; [color] lets light cards reuse the list.
 */
@Composable
internal fun InlineItemsList(
    items: List<OrderItemDto>,
    locale: StoreLocale,
    premium: Boolean,
    color: Color = Color.White,
) {
    // premium widens the row spacing from 5 to 8 dp and raises each text size.
    Column(verticalArrangement = Arrangement.spacedBy(if (premium) 8.dp else 5.dp)) {
        items.forEach { item ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The quantity and a times sign come first, then the product and variant joined by
                // a middle dot, with nulls skipped: quantity 2, product Latte and no variant read
                // 2× Latte.
                Text(
                    "${item.quantity}\u00d7 " + listOfNotNull(item.productName, item.variantName).joinToString(" \u00b7 "),
                    color = color,
                    fontSize = if (premium) 17.sp else 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // The line total is in cents, shown in the store's format.
                Text(formatMoney(item.totalPrice, locale), color = color, fontSize = if (premium) 15.sp else 13.sp)
            }
            // Each modifier's label is the first non-null of name, value and modifierName.
            // Modifiers with all three null are dropped, and a blank note is left out. One
            // modifier named Oat milk with the note no ice gives Oat milk, no ice.
            val extras = item.modifiers.mapNotNull { it.name ?: it.value ?: it.modifierName } +
                listOfNotNull(item.notes?.takeIf { it.isNotBlank() })
            // The extras line is drawn only when at least one label or note remains.
            if (extras.isNotEmpty()) {
                // The extras are indented 16 dp under their item, at 70% of its colour's alpha.
                Text(
                    extras.joinToString(", "),
                    color = color.copy(alpha = 0.7f),
                    fontSize = if (premium) 14.sp else 12.sp,
                    modifier = Modifier.padding(start = 16.dp),
                )
            }
        }
    }
}

/**
 * Confirms rejecting [count] orders worth [formattedTotal]; the picked reason goes to [onConfirm].
 */
@Composable
internal fun RejectConfirm(
    count: Int,
    formattedTotal: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no key, but when a caller shows the dialog conditionally, as NewOrderTakeover
    // does, each opening starts again at the first reason.
    var picked by remember { mutableStateOf(rejectReasons.first()) }
    // Outside taps and the Keep button both call onDismiss; confirm sends the picked reason's
    // apiValue, never its label.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(pluralStringResource(R.plurals.takeover_reject_title, count, count, formattedTotal)) },
        text = {
            Column {
                // The whole row is selectable and the RadioButton has no click handler of its own,
                // so a tap anywhere on the row picks that reason.
                rejectReasons.forEach { reason ->
                    Row(
                        Modifier.fillMaxWidth().selectable(picked == reason, onClick = { picked = reason }),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = picked == reason, onClick = null)
                        Text(stringResource(reason.labelRes), Modifier.padding(start = 8.dp, top = 10.dp, bottom = 10.dp))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(picked.apiValue) }) {
                Text(stringResource(R.string.takeover_reject_confirm), color = error, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.takeover_keep)) } },
    )
}

/** A full-height takeover action: a filled, rounded bar with one bold label. */
@Composable
internal fun TakeoverButton(
    text: String,
    fill: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textColor: Color = Color.White,
) {
    // The caller's modifier comes first, so its weights and widths apply along with the fixed 60
    // dp height. A disabled button ignores taps through bounceClick and is drawn at 40% of its
    // fill's alpha.
    Box(
        modifier = modifier
            .height(60.dp)
            .bounceClick(enabled = enabled, onClick = onClick)
            .clip(RoundedCornerShape(16.dp))
            .background(if (enabled) fill else fill.copy(alpha = 0.4f))
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Labels stay on one line and end in an ellipsis when they are too long for the button's
        // width.
        Text(text, color = textColor, fontSize = 18.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A round dark chip used by the dark takeovers for small choices (prep presets, reasons). */
@Composable
internal fun TakeoverChip(text: String, active: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // An active chip swaps to black text on white; selectable reports the active state as
    // selection and handles the tap.
    Text(
        text,
        color = if (active) Color.Black else Color.White,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        modifier = modifier
            .clip(Radius.pillShape)
            .background(if (active) Color.White else darkSurface10)
            .selectable(active, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    )
}
