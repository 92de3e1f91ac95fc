/*
 * Passes a table id, or null, straight through to BookingsViewModel.selectTable.
 */
package `is`.spatula.merchant.feature.bookings

internal class MasterDetailSelectTable(
    private val receiver: BookingsViewModel,
) : (String?) -> Unit {
    override fun invoke(tableId: String?) {
        receiver.selectTable(tableId)
    }
}
