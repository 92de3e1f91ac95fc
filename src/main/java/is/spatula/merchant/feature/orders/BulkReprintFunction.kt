/*
 * Wraps the view model's bulkReprint as a reusable no-argument function object.
 */
package `is`.spatula.merchant.feature.orders

internal class BulkReprintFunction(
    private val viewModel: OrdersViewModel,
) : () -> Unit by viewModel::bulkReprint
