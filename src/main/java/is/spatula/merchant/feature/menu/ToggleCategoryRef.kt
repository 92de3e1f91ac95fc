package `is`.spatula.merchant.feature.menu

/**
 * Function object that passes a category id to the view model's toggleCategory.
 */
internal class ToggleCategoryRef(private val viewModel: MenuViewModel) : (String) -> Unit {
    override fun invoke(categoryId: String) {
        viewModel.toggleCategory(categoryId)
    }
}
