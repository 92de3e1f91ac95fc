package `is`.spatula.merchant.feature.orderdetail

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import `is`.spatula.merchant.core.network.models.OrderDto
import `is`.spatula.merchant.ui.components.PaymentState

/**
 * Immediate-mode composable — was a lambda inside `DetailScroll`'s receipt list.
 * Wraps the receipt content in a [DetailBlock] with zero content padding.
 */
class DetailScrollDetailItem(
    private val order: OrderDto,
    private val isLoadingItems: Boolean,
    private val payment: PaymentState,
    private val showCancellation: Boolean,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Zero content padding lets the receipt rows set their own spacing, as the loading row
        // does with the Spacing block paddings.
        DetailBlock(
            contentPadding = PaddingValues(0.dp),
        ) {
            DetailScrollDetailBlockContent(
                order = order,
                isLoadingItems = isLoadingItems,
                payment = payment,
                showCancellation = showCancellation,
            )(this)
        }
    }
}
