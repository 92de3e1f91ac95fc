/*
 * A zero-argument handler that calls onToggleProductExpand with the captured product's id rather
 * than the product itself.
 */
package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.MenuProductDto

internal class MenuProductToggleExpand(val onToggleProductExpand: (String) -> Unit, val product: MenuProductDto) : () -> Unit {
  override fun invoke() {
    onToggleProductExpand(product.id)
  }
}
