/*
 * Maps a UiState flow to the scheduled batch, one list per state, by collecting through
 * ScheduledBatchCollector.
 */
package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.OrderDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ScheduledBatchFlow(
    private val upstream: Flow<MainViewModel.UiState>,
    private val viewModel: MainViewModel
) : Flow<List<OrderDto>> {
    override suspend fun collect(collector: FlowCollector<List<OrderDto>>) {
        upstream.collect(ScheduledBatchCollector(collector, viewModel))
    }
}
