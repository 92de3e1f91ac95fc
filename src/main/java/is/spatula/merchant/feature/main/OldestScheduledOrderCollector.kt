/*
 * For each UiState, emits the oldest scheduled order awaiting accept that arrived while the store
 * was open, or null when closed. Candidates come from scheduledAckCandidates, so acknowledged and
 * marketplace orders are excluded.
 */
package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.OrderDto
import kotlinx.coroutines.flow.FlowCollector

internal class OldestScheduledOrderCollector(
    private val collector: FlowCollector<OrderDto?>,
    private val viewModel: MainViewModel
) : FlowCollector<MainViewModel.UiState> {
    override suspend fun emit(value: MainViewModel.UiState) {
            val order = if (value.isCurrentlyOpen) {
                viewModel.scheduledAckCandidates(value).filter { it.id in value.scheduledOpenArrivalIds }.minByOrNull(OrderDto::createdAt)
            } else {
                null
            }
            collector.emit(order)
    }
}
