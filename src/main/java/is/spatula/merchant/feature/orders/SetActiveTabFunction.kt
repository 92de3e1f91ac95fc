package `is`.spatula.merchant.feature.orders

/**
 * Forwards each OrderTab it is called with to the view model's setActiveTab.
 */
internal class SetActiveTabFunction(
    private val viewModel: OrdersViewModel,
) : (OrderTab) -> Unit by viewModel::setActiveTab
