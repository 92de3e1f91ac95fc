/*
 * Builds, per UI state, a deduplicated, search-filtered, sorted list of addon groups with
 * per-group usage counts and emits it downstream.
 */
package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.MenuModifierGroupDto

import kotlinx.coroutines.flow.FlowCollector

/** Maps each UI state to the addon groups matching the search query. */
internal class AddonGroupsCollector(
    private val collector: FlowCollector<List<MenuViewModel.AddonGroup>>,
) : FlowCollector<MenuViewModel.UiState> {

    override suspend fun emit(value: MenuViewModel.UiState) {
        // Trimmed and lowercased so matching ignores case and outer spaces; a blank query keeps
        // every modifier.
        val query = value.addonSearchQuery.trim().lowercase()
        val byId = LinkedHashMap<String, MenuModifierGroupDto>()
        val usageCount = HashMap<String, Int>()
        for (product in value.products) {
            for (group in product.modifierGroups) {
                if (group.isIngredientRemoval) continue
                // First occurrence per id is kept, in first-seen order.
                byId.putIfAbsent(group.id, group)
                // An id appearing in three products yields productCount 3.
                usageCount[group.id] = (usageCount[group.id] ?: 0) + 1
            }
        }
        val groups = byId.values.mapNotNull { group ->
            val filteredAddons = if (query.isEmpty() || group.name.lowercase().contains(query)) {
                // A group-name match keeps all modifiers, matching or not.
                group.modifiers
            } else {
                group.modifiers.filter { it.name.lowercase().contains(query) }
            }
            // Groups left without modifiers are dropped.
            if (filteredAddons.isEmpty()) null
            else MenuViewModel.AddonGroup(
                group = group.copy(modifiers = filteredAddons.sortedWith(MenuModifierSortOrderComparator())),
                productCount = usageCount[group.id] ?: 0,
            )
        }.sortedWith(AddonGroupSortOrderComparator())
        collector.emit(groups)
    }
}
