/*
 * Gives each lazy-list index a key taken from the product at that index by the supplied key
 * function.
 */
package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.MenuProductDto

/**
 * Class-based lambda for LazyListScope.items key function.
 */
class ProductItemsKey(
    private val key: (MenuProductDto) -> Any,
    private val items: List<MenuProductDto>
) : (Int) -> Any {
    /**
     * The key comes from the product, not the position.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
