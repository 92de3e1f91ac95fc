/*
 * Cancels one order by status update, replacing a blank reason with a string resource.
 */
package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.UpdateOrderStatusRequest

internal suspend fun MainViewModel.cancelTakeoverRequest(id: String, reason: String) =
    api.updateOrderStatus(
        id,
        UpdateOrderStatusRequest(
            status = "cancelled",
            cancellationReason = reason.ifBlank { app.getString(R.string.reject_reason_fallback) },
        ),
    )
