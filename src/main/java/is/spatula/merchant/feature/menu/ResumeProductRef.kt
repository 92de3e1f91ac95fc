/*
 * Exposes MenuViewModel.resumeProduct as a (String) -> Unit callback.
 */
package `is`.spatula.merchant.feature.menu

internal class ResumeProductRef(private val viewModel: MenuViewModel) : (String) -> Unit {
    override fun invoke(productId: String) {
        viewModel.resumeProduct(productId)
    }
}
