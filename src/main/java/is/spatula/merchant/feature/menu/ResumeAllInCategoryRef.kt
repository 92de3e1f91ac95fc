/*
 * Exposes MenuViewModel.resumeAllInCategory as a (List<String>) -> Unit callback.
 */
package `is`.spatula.merchant.feature.menu

internal class ResumeAllInCategoryRef(private val viewModel: MenuViewModel) : (List<String>) -> Unit {
    override fun invoke(productIds: List<String>) {
        viewModel.resumeAllInCategory(productIds)
    }
}
