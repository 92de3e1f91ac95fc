package `is`.spatula.merchant.feature.orders

/**
 * Hands an OrderSection, or null, to the view model's setStageFilter.
 */
internal class SetStageFilterFunction(
    private val viewModel: OrdersViewModel,
) : (OrderSection?) -> Unit by viewModel::setStageFilter
