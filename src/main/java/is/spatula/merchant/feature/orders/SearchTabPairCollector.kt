/*
 * Maps each orders UI state to a pair: whether the search query is blank or whitespace-only, and
 * the active tab.
 */
package `is`.spatula.merchant.feature.orders

import kotlinx.coroutines.flow.FlowCollector

internal class SearchTabPairCollector<T>(
  private val collector: FlowCollector<Pair<Boolean, OrderTab>>,
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    val state = value as OrdersViewModel.UiState
    collector.emit(Pair(state.searchQuery.isBlank(), state.activeTab))
  }
}
