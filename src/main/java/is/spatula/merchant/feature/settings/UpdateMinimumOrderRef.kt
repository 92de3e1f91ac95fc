/*
 * Forwards a keyed minimum order change, given in cents, to the view model unchanged.
 */
package `is`.spatula.merchant.feature.settings

private class UpdateMinimumOrderRef(
    private val viewModel: SettingsViewModel,
) : Function2<String, Int, Unit> {
    override fun invoke(key: String, cents: Int) {
        viewModel.updateMinimumOrder(key, cents)
    }
}
