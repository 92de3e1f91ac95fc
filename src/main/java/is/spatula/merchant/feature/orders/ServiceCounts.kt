/*
 * Counts orders by order type after keeping those that match the active tab's rule, evaluated the
 * given number of minutes after now, and the search filter. Types with no matching order are
 * absent from the map.
 */
package `is`.spatula.merchant.feature.orders

import java.time.Duration
import java.time.Instant

// Counts only orders that pass the active tab and search filter.
internal class ServiceCounts {
  operator fun invoke(state: OrdersViewModel.UiState, minutes: Int): Map<String, Int> {
    val tab = state.activeTab
    val searchLower = state.searchQuery.trim().lowercase()
    val now = Instant.now().plus(Duration.ofMinutes(minutes.toLong()))
    return state
      .orders
      .filter { matchesTab(it, tab, now) }
      .filter { order ->
        if (searchLower.isEmpty()) {
          true
        } else {
          // The trimmed, lowercased query must appear as a substring of the short code, order
          // number, customer name, phone or any item's product name; null fields never match.
          order.shortCode?.lowercase()?.contains(searchLower) == true ||
            order.orderNumber.toString().contains(searchLower) ||
            order.customerName.lowercase().contains(searchLower) ||
            order.customerPhone?.lowercase()?.contains(searchLower) == true ||
            order.items.any { item ->
              item.productName.lowercase().contains(searchLower)
            }
        }
      }
      .groupingBy { it.orderType }
      .eachCount()
  }
}
