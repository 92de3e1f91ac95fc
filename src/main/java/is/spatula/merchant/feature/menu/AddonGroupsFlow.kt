/*
 * Adapts a UI-state flow into an addon-group list flow; each collection subscribes upstream anew
 * and maps every state through AddonGroupsCollector.
 */
package `is`.spatula.merchant.feature.menu

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AddonGroupsFlow(
    private val upstream: Flow<MenuViewModel.UiState>,
) : Flow<List<MenuViewModel.AddonGroup>> {

    override suspend fun collect(collector: FlowCollector<List<MenuViewModel.AddonGroup>>) {
        upstream.collect(AddonGroupsCollector(collector))
    }
}
