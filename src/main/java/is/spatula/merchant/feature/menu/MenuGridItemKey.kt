/*
 * Maps a grid index to the key of items[index] using the given key function.
 */
package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.MenuProductDto

class MenuGridItemKey(val key: (MenuProductDto) -> Any?, val items: List<MenuProductDto>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return key(items[index])
  }
}
