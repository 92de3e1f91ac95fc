/*
 * Click callback bound to one DiningTable; invoking it passes that table's id to onSelectTable.
 */
package `is`.spatula.merchant.feature.bookings

import `is`.spatula.merchant.core.network.models.DiningTable

internal class TablesGridTableClick(
    private val onSelectTable: (String) -> Unit,
    private val table: DiningTable,
) : () -> Unit {
    override fun invoke() {
        onSelectTable(table.id)
    }
}
