/*
 * Works out the content type of a lazy-list index by running the supplied function on the product
 * at that index.
 */
package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.MenuProductDto

/**
 * Class-based lambda for LazyListScope.items contentType function.
 */
class ProductItemsContentType(
    private val contentType: (MenuProductDto) -> Any?,
    private val items: List<MenuProductDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
