/*
 * Sets _takeoverOrderFull for the given order id: clears it for null or "test-order", uses a full
 * row from orderCache when present, and otherwise fetches from the API, caching any non-null
 * successful body.
 */
package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.safeApiCallSimple

/**
 * Collector for takeover order full-fetch. Fetches the order detail from cache or API.
 */
internal suspend fun MainViewModel.takeoverOrderCollector(orderId: String?) {
    if (orderId == null) {
        _takeoverOrderFull.value = null
        return
    }
    if (orderId == "test-order") {
        _takeoverOrderFull.value = null
        return
    }
    val cached = orderCache.full(orderId)
    if (cached != null) {
        _takeoverOrderFull.value = cached
        return
    }
    // On a failed call or null body, _takeoverOrderFull keeps whatever value it held before.
    val fetched = safeApiCallSimple { api.getOrder(orderId) }
    if (fetched.success) {
        val body = fetched.data
        if (body != null) {
            orderCache.putFull(body)
            _takeoverOrderFull.value = body
        }
    }
}
