/*
 * Wraps a flow of notice lists so that each collector receives only the first notice of every
 * list, or null when the list is empty, through FirstNoticeCollector.
 */
package `is`.spatula.merchant.feature.main

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FirstNoticeFlow(
    private val upstream: Flow<List<MainViewModel.MarketplaceNotice>>
) : Flow<MainViewModel.MarketplaceNotice?> {
    override suspend fun collect(collector: FlowCollector<MainViewModel.MarketplaceNotice?>) {
        upstream.collect(FirstNoticeCollector(collector))
    }
}
