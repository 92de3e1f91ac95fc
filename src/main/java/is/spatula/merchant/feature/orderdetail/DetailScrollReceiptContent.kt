/*
 * Builds the receipt body from an order and flags fixed at construction, so every call to invoke
 * renders from the same snapshot. The upper part is a three-way choice on the items list and the
 * loading flag. The lower part, the divider with the summary label and TotalsBlock, does not
 * depend on that choice. payment and showCancellation pass straight through to TotalsBlock.
 */
package `is`.spatula.merchant.feature.orderdetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.ui.components.PaymentState
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.border
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.textSecondary

/**
 * Immediate-mode composable — was a lambda in OrderDetailScreen's `DetailScroll`.
 * This block renders the items list (or a loading row while items are fetched)
 * followed by a divider and the totals rows.
 */
internal class DetailScrollReceiptContent(
    private val order: OrderDto,
    private val isLoadingItems: Boolean,
    private val payment: PaymentState,
    private val showCancellation: Boolean,
) {
    @Composable
    operator fun invoke() {
        // A non-empty items list takes precedence, so the loading row never shows once any item
        // exists.
        if (order.items.isNotEmpty()) {
            // displayItemCount is passed twice: once to pick the plural form and once as the
            // format argument, and it is used here instead of items.size.
            ReceiptSectionLabel(
                text = pluralStringResource(
                    R.plurals.order_item_count,
                    order.displayItemCount,
                    order.displayItemCount,
                ),
            )
            ItemsBlock(order)
        } else if (isLoadingItems) {
            // Reached only with no items while loading; with no items and no loading, nothing is
            // drawn above the divider.
            Row(
                modifier = Modifier.padding(
                    horizontal = Spacing.blockPaddingHorizontal,
                    vertical = Spacing.blockPaddingVertical,
                ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = primary,
                    strokeWidth = 2.dp,
                )
                Text(
                    text = stringResource(R.string.order_detail_loading_items),
                    color = textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Drawn on every call, so the totals appear even when the item section above is empty.
        HorizontalDivider(thickness = 1.dp, color = border)
        ReceiptSectionLabel(stringResource(R.string.order_detail_section_summary))
        TotalsBlock(
            order = order,
            payment = payment,
            showCancellation = showCancellation,
        )
    }
}
