package `is`.spatula.merchant.feature.map

/** Maps an item index to the key of the item at that index. */
class MapScreenFloatingFilterChipsItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must lie within items, or get throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
