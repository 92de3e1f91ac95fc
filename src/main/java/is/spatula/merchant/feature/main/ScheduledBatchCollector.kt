/*
 * For each UiState, emits the scheduled orders awaiting accept that were not open-time arrivals,
 * oldest first. The list is empty unless the store is open and accepting, so a paused store holds
 * the batch back.
 */
package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.OrderDto
import kotlinx.coroutines.flow.FlowCollector

internal class ScheduledBatchCollector(
    private val collector: FlowCollector<List<OrderDto>>,
    private val viewModel: MainViewModel
) : FlowCollector<MainViewModel.UiState> {
    override suspend fun emit(value: MainViewModel.UiState) {
            val batch = if (value.isAcceptingOrders && value.isCurrentlyOpen) {
                viewModel.scheduledAckCandidates(value).filter { it.id !in value.scheduledOpenArrivalIds }.sortedBy { it.createdAt }
            } else {
                emptyList()
            }
            collector.emit(batch)
    }
}
