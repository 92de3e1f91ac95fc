package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.MenuProductDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Lazy Flow that applies [FilteredGroupingCollector] to an upstream
 * UiState flow. Constructing one of these doesn't emit until collected.
 */
class FilteredGroupingFlow(
    private val upstream: Flow<MenuViewModel.UiState>,
) : Flow<Map<String, List<MenuProductDto>>> {
    override suspend fun collect(collector: FlowCollector<Map<String, List<MenuProductDto>>>) {
        // Every collect wraps the caller's collector in a new FilteredGroupingCollector and
        // collects upstream again; collectors share no state.
        upstream.collect(FilteredGroupingCollector(collector))
    }
}
