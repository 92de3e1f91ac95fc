/*
 * Resolves an index to a content type: contentType applied to items[index].
 */
package `is`.spatula.merchant.feature.bookings

internal class TablesGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
