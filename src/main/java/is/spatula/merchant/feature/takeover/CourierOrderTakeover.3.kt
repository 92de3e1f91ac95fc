package `is`.spatula.merchant.feature.takeover

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import `is`.spatula.merchant.core.locale.LocalStoreLocale
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.ui.theme.darkSurface10
import `is`.spatula.merchant.ui.theme.darkSurface20
import `is`.spatula.merchant.ui.theme.darkSurface60
import `is`.spatula.merchant.ui.theme.darkSurface80
import java.util.Locale

// Order panel: customer, total, address, notes, items and order number.
@Composable
private fun OrderPanel(
    dto: OrderDto,
    unitNumber: Int?,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    // Store locale, not device locale, formats the total and item prices.
    val locale = LocalStoreLocale.current
    // Hoisted here so the overflow hint below can read canScrollForward from the same state that
    // scrolls the item list.
    val scrollState = rememberScrollState()
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(if (compact) 14.dp else 18.dp))
            .background(darkSurface10)
            .padding(if (compact) 12.dp else 18.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Weight lets a long name shrink and ellipsize instead of pushing the total out of the
            // row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = dto.customerName.takeIf { it.isNotBlank() } ?: stringResource(R.string.takeover_guest),
                    color = Color.White,
                    fontSize = if (compact) 18.sp else 26.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Zero or negative counts show no badge.
                if (dto.customerOrderCount > 0) {
                    Spacer(Modifier.height(4.dp))
                    LoyalCustomerBadge(dto.customerOrderCount)
                }
            }
            Text(
                text = formatMoney(dto.total, locale),
                color = Color.White,
                fontSize = if (compact) 18.sp else 26.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // Hidden when the address object, its text, or a blank string is given.
        dto.deliveryAddress?.address?.takeIf { it.isNotBlank() }?.let { address ->
            DeliveryAddressBlock(address = address, unitNumber = unitNumber)
        }

        dto.specialInstructions?.takeIf { it.isNotBlank() }?.let { note ->
            OrderNoteBanner(note = note)
        }

        // displayItemCount both picks the plural form and fills the number. Locale.ROOT keeps the
        // upper-casing independent of device-locale rules such as Turkish dotted i.
        Text(
            text = pluralStringResource(R.plurals.order_item_count, dto.displayItemCount, dto.displayItemCount).uppercase(Locale.ROOT),
            color = darkSurface80,
            fontSize = if (compact) 11.sp else 13.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp,
        )

        // Weight gives the item list only the height left after the other rows, so the list
        // scrolls and the order number stays visible at the bottom.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // With no items the count label still reads zero, and the spacer keeps a small
                // gap.
                if (dto.items.isNotEmpty()) {
                    InlineItemsList(items = dto.items, locale = locale, premium = !compact)
                } else {
                    Spacer(Modifier.height(8.dp))
                }
            }

            // Hint that more items are hidden below the fold.
            if (scrollState.canScrollForward) {
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .clip(RoundedCornerShape(8.dp))
                        .background(darkSurface20)
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Filled.ExpandMore,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(14.dp),
                    )
                    Text(
                        text = stringResource(R.string.takeover_more_items),
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp,
                    )
                }
            }
        }

        Text(
            text = stringResource(R.string.takeover_order_number, dto.orderNumber),
            color = darkSurface60,
            fontSize = 11.sp,
        )
    }
}
