/*
 * Asks the view model to check a manager PIN under the fixed action key "refund".
 */
package `is`.spatula.merchant.feature.orderdetail

import `is`.spatula.merchant.ui.components.ManagerPinResult

internal suspend fun authorizeRefund(viewModel: OrderDetailViewModel, pin: String): ManagerPinResult {
    return viewModel.authorizeManagerAction(pin, "refund")
}
