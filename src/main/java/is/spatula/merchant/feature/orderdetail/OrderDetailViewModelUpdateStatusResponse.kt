package `is`.spatula.merchant.feature.orderdetail

import `is`.spatula.merchant.core.network.models.UpdateOrderStatusRequest

/**
 * Only override is converted, so false and unset send the same request; every other nullable
 * argument is forwarded exactly as given.
 */
private suspend fun OrderDetailViewModel.updateStatusResponse(
    override: Boolean,
    newStatus: String,
    effectivePrepTimeMinutes: Int?,
    note: String?,
    cancellationReason: String?,
    pinVerificationToken: String?,
  ) = api.updateOrderStatus(
      // Pass overrideRush only when set; otherwise null.
      orderId,
      UpdateOrderStatusRequest(newStatus = newStatus, prepTimeMinutes = effectivePrepTimeMinutes, note = note, cancellationReason = cancellationReason, pinVerificationToken = pinVerificationToken, overrideRush = if (override) true else null),
    )
