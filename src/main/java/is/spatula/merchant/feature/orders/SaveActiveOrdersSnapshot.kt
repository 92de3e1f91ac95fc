package `is`.spatula.merchant.feature.orders

import `is`.spatula.merchant.core.network.models.OrderDto

/**
 * Persist the given active orders for [storeId] to the snapshot store.
 */
internal fun OrdersViewModel.saveActiveOrdersSnapshot(
    storeId: String,
    rowsToSave: List<OrderDto>,
) {
    // Saves rowsToSave as given. Callers decide which rows belong in the snapshot.
    snapshotStore.save(storeId = storeId, rows = rowsToSave)
}
