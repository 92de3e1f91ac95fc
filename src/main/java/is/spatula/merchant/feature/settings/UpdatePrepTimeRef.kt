/*
 * Forwards a keyed prep time update to the view model, passing the key and min value unchanged.
 */
package `is`.spatula.merchant.feature.settings

private class UpdatePrepTimeRef(
    private val viewModel: SettingsViewModel,
) : Function2<String, Int, Unit> {
    override fun invoke(key: String, min: Int) {
        viewModel.updatePrepTime(key, min)
    }
}
