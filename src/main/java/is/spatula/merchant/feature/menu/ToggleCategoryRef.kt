package `is`.spatula.merchant.feature.menu

/**
 * Function object that passes a category name to the view model's toggleCategory.
 */
internal class ToggleCategoryRef(private val viewModel: MenuViewModel) : (String) -> Unit {
    override fun invoke(categoryName: String) {
        viewModel.toggleCategory(categoryName)
    }
}
