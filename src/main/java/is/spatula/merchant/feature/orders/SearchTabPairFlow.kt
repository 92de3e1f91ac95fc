/*
 * Collecting it collects the upstream state flow and emits one search-blank/active-tab pair per
 * state, even when the pair is unchanged.
 */
package `is`.spatula.merchant.feature.orders

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SearchTabPairFlow(
  private val upstream: Flow<OrdersViewModel.UiState>,
) : Flow<Pair<Boolean, OrderTab>> {
  override suspend fun collect(collector: FlowCollector<Pair<Boolean, OrderTab>>) {
    upstream.collect(SearchTabPairCollector(collector))
  }
}
