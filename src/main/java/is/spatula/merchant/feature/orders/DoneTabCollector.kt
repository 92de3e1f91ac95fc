/*
 * Receives pairs of a search-blank flag and active tab, and asks the view model to fetch done
 * orders, passing the flag, only while the tab is DONE.
 */
package `is`.spatula.merchant.feature.orders

import kotlinx.coroutines.flow.FlowCollector

internal class DoneTabCollector(
  private val model: OrdersViewModel,
) : FlowCollector<Pair<Boolean, OrderTab>> {
  override suspend fun emit(value: Pair<Boolean, OrderTab>) {
    val searchBlank = value.first
    val tab = value.second
    if (tab == OrderTab.DONE) model.fetchDoneOrders(searchBlank)
  }
}
