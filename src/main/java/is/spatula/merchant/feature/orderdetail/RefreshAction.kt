/*
 * Returns the view model's refresh, bound to that instance, as a no-argument callback.
 */
package `is`.spatula.merchant.feature.orderdetail

internal fun refreshAction(viewModel: OrderDetailViewModel): () -> Unit {
    return viewModel::refresh
}
