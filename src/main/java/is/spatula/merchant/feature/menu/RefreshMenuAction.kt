package `is`.spatula.merchant.feature.menu

/** Class-based lambda for the refresh action. */
internal class RefreshMenuAction(private val viewModel: MenuViewModel) : () -> Unit {
    /**
     * Every call forwards to refresh on the view model given at construction.
     */
    override fun invoke() {
        viewModel.refresh()
    }
}
