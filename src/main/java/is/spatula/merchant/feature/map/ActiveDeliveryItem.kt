/*
 * Renders the active delivery at a given list index as a compact card inside a lazy list row,
 * marking it selected when its order id equals selectedOrderId.
 */
package `is`.spatula.merchant.feature.map

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import `is`.spatula.merchant.core.network.models.ActiveDeliveryDto

class ActiveDeliveryItem(
    private val items: List<ActiveDeliveryDto>,
    private val selectedOrderId: String?,
    private val onCardClick: (ActiveDeliveryDto) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The click lambda is remembered per callback and item, so recomposition reuses the same
        // instance instead of building a new one.
        CompactDeliveryCard(
            delivery = item,
            isSelected = item.orderId == selectedOrderId,
            onClick = remember(onCardClick, item) { { onCardClick(item) } },
        )
    }
}
