/*
 * Maps a UiState flow to the single oldest open-time scheduled arrival, one output per state, by
 * collecting through OldestScheduledOrderCollector.
 */
package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.OrderDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OldestScheduledOrderFlow(
    private val upstream: Flow<MainViewModel.UiState>,
    private val viewModel: MainViewModel
) : Flow<OrderDto?> {
    override suspend fun collect(collector: FlowCollector<OrderDto?>) {
        upstream.collect(OldestScheduledOrderCollector(collector, viewModel))
    }
}
