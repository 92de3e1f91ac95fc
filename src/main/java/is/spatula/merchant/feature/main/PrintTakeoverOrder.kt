/*
 * Prints a takeover order from a supplied order copy via printForOrder.
 */
package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.OrderDto

internal suspend fun MainViewModel.printTakeoverOrder(orderId: String, copy: OrderDto) {
    printForOrder(orderId, true, true, copy)
}
