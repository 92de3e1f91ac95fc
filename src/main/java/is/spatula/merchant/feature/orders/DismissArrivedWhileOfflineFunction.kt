/*
 * Exposes the view model's dismissArrivedWhileOffline as a plain no-argument callback.
 */
package `is`.spatula.merchant.feature.orders

internal class DismissArrivedWhileOfflineFunction(
    private val viewModel: OrdersViewModel,
) : () -> Unit by viewModel::dismissArrivedWhileOffline
