/*
 * Turns the view model's refresh into a reusable no-argument function object.
 */
package `is`.spatula.merchant.feature.orders

internal class RefreshFunction(
    private val viewModel: OrdersViewModel,
) : () -> Unit by viewModel::refresh
