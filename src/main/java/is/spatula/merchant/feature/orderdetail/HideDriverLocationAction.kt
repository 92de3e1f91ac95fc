/*
 * Returns the view model's hideDriverLocation, bound to that instance, as a no-argument callback.
 */
package `is`.spatula.merchant.feature.orderdetail

internal fun hideDriverLocationAction(viewModel: OrderDetailViewModel): () -> Unit {
    return viewModel::hideDriverLocation
}
