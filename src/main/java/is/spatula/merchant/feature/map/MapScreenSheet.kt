/*
 * Fills SheetContent from the shared map state. The list shows the filtered deliveries, while the
 * total and mapped counts come from all deliveries in uiState. Selecting a delivery stores its
 * orderId and, when it has coordinates, sets flyToTarget.
 */
package `is`.spatula.merchant.feature.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import `is`.spatula.merchant.core.network.models.ActiveDeliveryDto

internal class MapScreenSheet(
  private val filteredDeliveries: androidx.compose.runtime.State<List<ActiveDeliveryDto>>,
  private val uiState: androidx.compose.runtime.State<MapViewModel.UiState>,
  private val selectedOrderId: androidx.compose.runtime.MutableState<String?>,
  private val flyToTarget: androidx.compose.runtime.MutableState<Pair<Double, Double>?>,
) {
  @Composable
  operator fun invoke(scope: androidx.compose.foundation.layout.ColumnScope) {
    SheetContent(
      deliveries = filteredDeliveries.value,
      drivers = uiState.value.drivers,
      totalActive = uiState.value.deliveries.size,
      // Deliveries that have coordinates and can be placed on the map.
      mappedCount =
        uiState.value.deliveries.count { it.lat != null && it.lng != null },
      selectedOrderId = selectedOrderId.value,
      onSelectOrder =
        remember {
          { delivery: ActiveDeliveryDto ->
            selectedOrderId.value = delivery.orderId
            if (delivery.lat != null && delivery.lng != null) {
              // The pair holds longitude first, then latitude.
              flyToTarget.value = Pair(delivery.lng, delivery.lat)
            }
          }
        },
      statusFilter = uiState.value.filterStatus,
    )
  }
}
