/*
 * Invoking an instance with no arguments runs loadDriverShifts on the wrapped view model.
 */
package `is`.spatula.merchant.feature.settings

// Function reference to SettingsViewModel.loadDriverShifts.
private class LoadDriverShiftsRef(private val receiver: SettingsViewModel) : () -> Unit {
    override fun invoke() = receiver.loadDriverShifts()
}
