/*
 * Runs viewModel.refresh() each time this no-argument function is invoked.
 */
package `is`.spatula.merchant.feature.orders

internal class RefreshRetryFunction(
    private val viewModel: OrdersViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
