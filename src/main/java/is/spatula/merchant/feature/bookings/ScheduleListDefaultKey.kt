package `is`.spatula.merchant.feature.bookings

// Default content type: every item gets none.
internal object ScheduleListDefaultKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item yields the same null result.
     */
    override fun invoke(item: Any?): Nothing? = null
}
