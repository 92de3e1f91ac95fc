/*
 * Binds one uncategorised product to the pause handler as a no-argument callback that passes the
 * whole product DTO.
 */
package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.MenuProductDto

internal class UncategorisedProductPause(
    private val onPauseProduct: (MenuProductDto) -> Unit,
    private val product: MenuProductDto,
) : () -> Unit {
    override fun invoke() {
        onPauseProduct(product)
    }
}
