/*
 * Turns a per-item key selector into an index-to-key function by looking up items[index].
 */
package `is`.spatula.merchant.feature.menu

import kotlin.jvm.internal.Lambda

class ItemKey<T>(
    private val keySelector: Function1<T, Any>,
    private val items: List<T>,
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any = keySelector(items[index])
}
