/*
 * A zero-argument click handler that passes the captured product to onPauseProduct when invoked.
 */
package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.MenuProductDto

internal class MenuProductPause(val onPauseProduct: (MenuProductDto) -> Unit, val product: MenuProductDto) : () -> Unit {
  override fun invoke() {
    onPauseProduct(product)
  }
}
