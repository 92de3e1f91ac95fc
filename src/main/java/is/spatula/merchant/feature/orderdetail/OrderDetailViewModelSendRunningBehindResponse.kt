package `is`.spatula.merchant.feature.orderdetail

import `is`.spatula.merchant.core.network.models.RunningBehindRequest

/** Sends a running-behind notice with the given delay. */
internal suspend fun OrderDetailViewModel.sendRunningBehindResponse(delayMinutes: Int) =
    api.sendRunningBehind(orderId, RunningBehindRequest(delayMinutes = delayMinutes))
