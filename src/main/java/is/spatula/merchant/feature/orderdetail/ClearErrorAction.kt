/*
 * Returns the view model's clearError, bound to that instance, as a no-argument callback.
 */
package `is`.spatula.merchant.feature.orderdetail

internal fun clearErrorAction(viewModel: OrderDetailViewModel): () -> Unit {
    return viewModel::clearError
}
