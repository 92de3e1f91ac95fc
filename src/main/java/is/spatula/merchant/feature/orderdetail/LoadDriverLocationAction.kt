/*
 * Returns the view model's loadDriverLocation, bound to that instance, as a no-argument callback.
 */
package `is`.spatula.merchant.feature.orderdetail

internal fun loadDriverLocationAction(viewModel: OrderDetailViewModel): () -> Unit {
    return viewModel::loadDriverLocation
}
