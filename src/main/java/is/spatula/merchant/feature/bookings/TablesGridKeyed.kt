/*
 * Adapts key to take an index, returning key applied to items[index].
 */
package `is`.spatula.merchant.feature.bookings

internal class TablesGridKeyed(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
