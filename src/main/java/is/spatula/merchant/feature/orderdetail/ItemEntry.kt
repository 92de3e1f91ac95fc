package `is`.spatula.merchant.feature.orderdetail

import `is`.spatula.merchant.core.network.models.OrderItemDto

/**
 * Order item entry for display.
 *
 * Represents either a standalone item or a deal group.
 */
sealed interface ItemEntry {
    data class Single(val item: OrderItemDto) : ItemEntry
    /**
     * Items of one deal group, shown together as one entry.
     */
    data class Deal(val items: List<OrderItemDto>) : ItemEntry
}
