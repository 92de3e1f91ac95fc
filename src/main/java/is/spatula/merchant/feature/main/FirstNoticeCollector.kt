/*
 * Passes on the first notice of each emitted list to the wrapped collector, or null when the list
 * is empty.
 */
package `is`.spatula.merchant.feature.main

import kotlinx.coroutines.flow.FlowCollector

internal class FirstNoticeCollector(
    private val collector: FlowCollector<MainViewModel.MarketplaceNotice?>
) : FlowCollector<List<MainViewModel.MarketplaceNotice>> {
    override suspend fun emit(value: List<MainViewModel.MarketplaceNotice>) {
            collector.emit(value.firstOrNull())
    }
}
