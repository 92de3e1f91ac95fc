/*
 * Callback forwarding each booking id it receives to BookingsViewModel.complete, unchanged.
 */
package `is`.spatula.merchant.feature.bookings

internal class ScreenComplete(
    private val receiver: BookingsViewModel,
) : (String) -> Unit {
    override fun invoke(bookingId: String) {
        receiver.complete(bookingId)
    }
}
