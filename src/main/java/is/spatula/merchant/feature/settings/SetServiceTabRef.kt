/*
 * Adapts the view model's service tab setter to a one-argument function type.
 */
package `is`.spatula.merchant.feature.settings

class SetServiceTabRef(
    private val viewModel: SettingsViewModel
) : Function1<String, Unit> {
    override fun invoke(tab: String) {
        viewModel.setServiceTab(tab)
    }
}
