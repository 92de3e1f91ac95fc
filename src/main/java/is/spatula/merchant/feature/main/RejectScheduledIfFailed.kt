package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.safeApiCallSimple

// Returns the order id when the rejection did not succeed, otherwise null.
internal suspend fun MainViewModel.rejectScheduledIfFailed(id: String, reason: String): String? {
    // Only a successful result gives null, so failedScheduledIds can drop nulls and keep failed
    // ids.
    val r = safeApiCallSimple { cancelTakeoverRequest(id, reason) }
    return if (!r.success) id else null
}
