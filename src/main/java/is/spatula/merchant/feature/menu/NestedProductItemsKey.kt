package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.MenuProductDto

/**
 * Class-based lambda for nested LazyListScope.items key function.
 */
class NestedProductItemsKey(
    private val key: (MenuProductDto) -> Any,
    private val items: List<MenuProductDto>
) : (Int) -> Any {
    /**
     * Index must be within items; keys must not repeat.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
