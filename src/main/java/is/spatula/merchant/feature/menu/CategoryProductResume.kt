/*
 * Binds one product to the resume handler as a no-argument callback that passes only the product's
 * id.
 */
package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.MenuProductDto

internal class CategoryProductResume(
    private val onResumeProduct: (String) -> Unit,
    private val product: MenuProductDto,
) : () -> Unit {
    override fun invoke() {
        onResumeProduct(product.id)
    }
}
