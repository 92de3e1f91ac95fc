/*
 * A function object that forwards a keyed auto-accept toggle, with key and flag unchanged, to the
 * view model.
 */
package `is`.spatula.merchant.feature.settings

private class ToggleAutoAcceptRef(
    private val viewModel: SettingsViewModel,
) : Function2<String, Boolean, Unit> {
    override fun invoke(key: String, accepted: Boolean) {
        viewModel.toggleAutoAccept(key, accepted)
    }
}
