/*
 * Turns a per-product content-type function into an index-based one through items[index]. An
 * out-of-range index throws.
 */
package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.MenuProductDto

class MenuGridContentType(val contentType: (MenuProductDto) -> Any?, val items: List<MenuProductDto>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
