package `is`.spatula.merchant.feature.map

// Content type used when the list items declare none.
object NullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items count as one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
