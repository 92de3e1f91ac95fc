/*
 * Sends the booking id it is called with to BookingsViewModel.seat.
 */
package `is`.spatula.merchant.feature.bookings

internal class ScreenSeat(
    private val receiver: BookingsViewModel,
) : (String) -> Unit {
    override fun invoke(bookingId: String) {
        receiver.seat(bookingId)
    }
}
