package `is`.spatula.merchant.feature.orders

/**
 * Forwards each search query string, unchanged, to the view model's setSearchQuery.
 */
internal class SetSearchQueryFunction(
    private val viewModel: OrdersViewModel,
) : (String) -> Unit by viewModel::setSearchQuery
