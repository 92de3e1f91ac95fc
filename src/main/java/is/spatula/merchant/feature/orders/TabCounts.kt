/*
 * Counts orders for every OrderTab entry, each evaluated at now plus the given minutes, so tabs
 * without matches still map to zero.
 */
package `is`.spatula.merchant.feature.orders

import java.time.Duration
import java.time.Instant

internal class TabCounts {
  operator fun invoke(
    state: OrdersViewModel.UiState,
    minutes: Int,
  ): Map<OrderTab, Int> {
    val now = Instant.now().plus(Duration.ofMinutes(minutes.toLong()))
    return OrderTab.entries
      .associateWith { tab -> state.orders.count { matchesTab(it, tab, now) } }
  }
}
