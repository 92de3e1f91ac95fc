package `is`.spatula.merchant.core.notifications

/**
 * Whether an order takeover is on screen, published by OrderTakeoverHost so the push service can
 * tell whether the takeover alerted for a new order or its fallback sound must play.
 */
object TakeoverVisibilityState {
    @Volatile
    private var shownAtMs = 0L

    /** Setting it to true stamps the time the takeover appeared. */
    @Volatile
    var showing: Boolean = false
        set(value) {
            if (value) shownAtMs = System.currentTimeMillis()
            field = value
        }

    /** True when a takeover appeared at or after [epochMs]. */
    fun shownSince(epochMs: Long): Boolean = shownAtMs >= epochMs
}
