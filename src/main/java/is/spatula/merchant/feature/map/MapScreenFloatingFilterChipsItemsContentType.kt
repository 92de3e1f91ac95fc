package `is`.spatula.merchant.feature.map

/** Maps an item index to the content type of the item at that index. */
public class MapScreenFloatingFilterChipsItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items makes get throw IndexOutOfBoundsException.
        return contentType.invoke(items.get(index))
    }
}
