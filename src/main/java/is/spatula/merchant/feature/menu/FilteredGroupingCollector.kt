package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.MenuProductDto
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that filters + buckets a MenuViewModel.UiState down to the
 * categoryId → sorted products map the screen renders.
 */
class FilteredGroupingCollector(
    private val downstream: FlowCollector<Map<String, List<MenuProductDto>>>,
) : FlowCollector<MenuViewModel.UiState> {
    override suspend fun emit(value: MenuViewModel.UiState) {
        // A blank or whitespace-only query trims to empty, so every product is kept.
        val needle = value.searchQuery.trim().lowercase()
        val kept = value.products.filter { p ->
            needle.isEmpty() || p.name.lowercase().contains(needle)
        }.sortedWith(MenuProductSortOrderComparator())
        // Sorting before groupBy keeps each category's list in comparator order.
        downstream.emit(kept.groupBy { it.categoryId })
    }
}
