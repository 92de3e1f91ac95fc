package `is`.spatula.merchant.feature.map

/** Maps an item index to the content type of the item at that index. */
class MapScreenFloatingFilterChipsItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items makes get throw IndexOutOfBoundsException.
        return contentType(items[index])
    }
}
