/*
 * Gives a nested lazy list the content type for an index by passing the product at that index to
 * the supplied function.
 */
package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.MenuProductDto

/**
 * Class-based lambda for nested LazyListScope.items contentType function.
 */
class NestedProductItemsContentType(
    private val contentType: (MenuProductDto) -> Any?,
    private val items: List<MenuProductDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
