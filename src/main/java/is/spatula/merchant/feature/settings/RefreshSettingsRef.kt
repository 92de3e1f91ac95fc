/*
 * Wraps the view model's settings refresh as a plain no-argument function object.
 */
package `is`.spatula.merchant.feature.settings

private class RefreshSettingsRef(
    private val viewModel: SettingsViewModel,
) : Function0<Unit> {
    override fun invoke() = viewModel.refreshSettings()
}
