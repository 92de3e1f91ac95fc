/*
 * Computes a driving-time estimate from the store to a delivery order's address and publishes it
 * into the model's takeover ETA state.
 */
package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.OrderDto

/** Takeover ETA: resolves the driving-time estimate from the store to a delivery order's address. */
internal class TakeoverEtaCollector(private val model: MainViewModel) {
    suspend operator fun invoke(dto: OrderDto?) {
        // The ETA is cleared first, so every early return below leaves null instead of a stale
        // estimate from an earlier order.
        model._takeoverEtaMinutes.value = null
        if (dto == null || dto.orderType != "delivery") return
        val deliveryLat = dto.deliveryAddress?.lat ?: return
        val deliveryLng = dto.deliveryAddress?.lng ?: return
        // Store coordinates come from the current UI state; if either is missing, no estimate is
        // requested.
        val storeLat = model._uiState.value.storeLat ?: return
        val storeLng = model._uiState.value.storeLng ?: return
        model._takeoverEtaMinutes.value = model.directionsRepository.drivingMinutes(
            originLat = storeLat,
            originLng = storeLng,
            destLat = deliveryLat,
            destLng = deliveryLng,
        )
    }
}
