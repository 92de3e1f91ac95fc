package `is`.spatula.merchant.feature.menu

/**
 * Default contentType for LazyListScope.items; returns null for every item.
 */
object ProductItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * Null for every item means no item gets a distinct content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
