package `is`.spatula.merchant.feature.map

// Maps a list index to the key of the item at that index.
class ItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * index must lie within items, or the lookup throws before key runs.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
