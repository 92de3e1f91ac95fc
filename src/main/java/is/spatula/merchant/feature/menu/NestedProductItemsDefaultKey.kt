package `is`.spatula.merchant.feature.menu

/**
 * Default contentType for nested LazyListScope.items; returns null for every item.
 */
object NestedProductItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so nested rows get no distinct content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
