/*
 * Binds one uncategorised product to the expand-toggle handler as a no-argument callback that
 * sends the product's id.
 */
package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.MenuProductDto

internal class UncategorisedProductExpand(
    private val onToggleProductExpand: (String) -> Unit,
    private val product: MenuProductDto,
) : () -> Unit {
    override fun invoke() {
        onToggleProductExpand(product.id)
    }
}
