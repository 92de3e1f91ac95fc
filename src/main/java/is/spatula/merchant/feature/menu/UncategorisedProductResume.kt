/*
 * Binds one uncategorised product to the resume handler as a no-argument callback that passes only
 * its id.
 */
package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.MenuProductDto

internal class UncategorisedProductResume(
    private val onResumeProduct: (String) -> Unit,
    private val product: MenuProductDto,
) : () -> Unit {
    override fun invoke() {
        onResumeProduct(product.id)
    }
}
