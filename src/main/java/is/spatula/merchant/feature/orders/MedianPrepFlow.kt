package `is`.spatula.merchant.feature.orders

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits the median preparation time in minutes for each UI state.
internal class MedianPrepFlow(
  private val upstream: Flow<OrdersViewModel.UiState>,
  private val model: OrdersViewModel,
) : Flow<Int?> {
  /**
   * Emits once per upstream state: null when fewer than three samples remain.
   */
  override suspend fun collect(collector: FlowCollector<Int?>) {
    upstream.collect(MedianPrepCollector(collector, model))
  }
}
