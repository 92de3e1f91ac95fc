package `is`.spatula.merchant.feature.map

/**
 * 15_000 ms means deliveries are polled every 15 seconds.
 */
private const val DELIVERIES_POLL_INTERVAL_MS: Long = 15_000
