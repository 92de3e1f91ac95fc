/*
 * Builds a status-change request for this view model's order and sends it through api, returning
 * whatever updateOrderStatus returns.
 */
package `is`.spatula.merchant.feature.orderdetail

import `is`.spatula.merchant.core.network.models.UpdateOrderStatusRequest

/**
 * Every argument besides override and newStatus may be null and goes into the request as given,
 * with no checks here.
 */
internal suspend fun OrderDetailViewModel.updateStatusResponse(
    override: Boolean,
    newStatus: String,
    effectivePrepTimeMinutes: Int?,
    note: String?,
    cancellationReason: String?,
    pinVerificationToken: String?,
  ) = api.updateOrderStatus(
      // Pass forceOverride only when set; otherwise null.
      orderId,
      UpdateOrderStatusRequest(status = newStatus, prepTimeMinutes = effectivePrepTimeMinutes, note = note, cancellationReason = cancellationReason, pinVerificationToken = pinVerificationToken, forceOverride = if (override) true else null),
    )
