package `is`.spatula.merchant.feature.orders

/**
 * Sub-minute prep is almost certainly a test-order fast-forward;
 * a prep over three hours is a stale row the merchant took
 * forever to advance. The outlier window skips both so the
 * average reflects realistic operations.
 */
internal object PrepMinutesInRange : (Long) -> Boolean {
    /**
     * Half-open range keeps 1 through 180 minutes. 0, negatives and 181 or more are rejected.
     */
    override fun invoke(minutes: Long): Boolean = minutes in 1L..<181L
}
