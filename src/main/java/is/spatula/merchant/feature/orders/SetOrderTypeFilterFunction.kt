package `is`.spatula.merchant.feature.orders

/**
 * Passes an order type filter string, or null, to setOrderTypeFilter.
 */
internal class SetOrderTypeFilterFunction(
    private val viewModel: OrdersViewModel,
) : (String?) -> Unit by viewModel::setOrderTypeFilter
