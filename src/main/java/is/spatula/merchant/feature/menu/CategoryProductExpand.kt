/*
 * Binds one product to the expand-toggle handler, so a no-argument click callback sends that
 * product's id.
 */
package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.MenuProductDto

internal class CategoryProductExpand(
    private val onToggleProductExpand: (String) -> Unit,
    private val product: MenuProductDto,
) : () -> Unit {
    override fun invoke() {
        onToggleProductExpand(product.id)
    }
}
