package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.MenuProductDto

internal class MenuProductPause(val onPauseProduct: Function1<MenuProductDto, Unit>, val product: MenuProductDto) : Function0<Unit> {
  override fun invoke() {
    // Passes the whole product captured at construction, not only its id.
    onPauseProduct(product)
  }
}
