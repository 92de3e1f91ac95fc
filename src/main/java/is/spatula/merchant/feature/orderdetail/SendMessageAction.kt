/*
 * Returns the view model's sendMessage, bound to that instance, as a callback taking one String.
 */
package `is`.spatula.merchant.feature.orderdetail

internal fun sendMessageAction(viewModel: OrderDetailViewModel): (String) -> Unit {
    return viewModel::sendMessage
}
