package `is`.spatula.merchant.ui.components

/**
 * Process-lifetime store of measured card geometry, keyed by [CardMetricsKey].
 *
 * Bounded: kept in access order, so beyond 12 entries the least recently
 * used one is evicted and re-measured on re-entry.
 */
internal object CardMetricsCache {
    private val entries =
        object : LinkedHashMap<CardMetricsKey, CardMetrics>(16, 0.75f, true) {
            // Runs after each insert, so the map never holds more than 12.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<CardMetricsKey, CardMetrics>?) = size > 12
        }

    fun getOrPut(
        key: CardMetricsKey,
        compute: () -> CardMetrics,
    ): CardMetrics =
        synchronized(entries) {
            // compute runs under the lock, so other callers wait until it returns.
            entries[key] ?: compute().also { entries[key] = it }
        }
}
