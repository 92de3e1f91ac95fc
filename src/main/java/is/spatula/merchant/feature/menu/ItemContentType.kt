/*
 * Adapts a per-item content-type function to the index-based form a lazy grid asks for.
 */
package `is`.spatula.merchant.feature.menu

import kotlin.jvm.internal.Lambda

class ItemContentType<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
