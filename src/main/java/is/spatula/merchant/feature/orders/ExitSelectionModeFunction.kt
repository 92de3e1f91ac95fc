/*
 * Lets callers leave selection mode through a no-argument function value.
 */
package `is`.spatula.merchant.feature.orders

internal class ExitSelectionModeFunction(
    private val viewModel: OrdersViewModel,
) : () -> Unit by viewModel::exitSelectionMode
