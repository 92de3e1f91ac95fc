package `is`.spatula.merchant.feature.map

/** Default content type of the filter chip items: none. */
object MapScreenFloatingFilterChipsNoContentType : (Any?) -> Nothing? {
    /**
     * Every chip gets null, so all share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
