/*
 * Wraps the api's category fetch as a parameterless suspend function value that runs only when
 * invoked.
 */
package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.MenuCategoryDto

// Fetches the menu categories.
internal class CategoriesResponseCall(private val model: MenuViewModel) : suspend () -> ApiResponse<List<MenuCategoryDto>> {
    /**
     * Returns the api response as is, with no sorting or error handling.
     */
    override suspend fun invoke(): ApiResponse<List<MenuCategoryDto>> = model.api.getMenuCategories()
}
