/*
 * Returns the view model's loadMessages, bound to that instance, as a no-argument callback.
 */
package `is`.spatula.merchant.feature.orderdetail

internal fun loadMessagesAction(viewModel: OrderDetailViewModel): () -> Unit {
    return viewModel::loadMessages
}
