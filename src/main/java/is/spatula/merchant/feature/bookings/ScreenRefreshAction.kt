/*
 * Triggers BookingsViewModel.refresh once on every invocation, taking no arguments.
 */
package `is`.spatula.merchant.feature.bookings

internal class ScreenRefreshAction(
    private val receiver: BookingsViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.refresh()
    }
}
