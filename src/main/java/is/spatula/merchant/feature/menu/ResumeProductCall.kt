/*
 * Wraps one product resume as a parameterless suspend function value. ResumeAllInCategoryAction
 * creates one for each product id in the bulk scope.
 */
package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.MenuProductDto

// Resumes one product of a category.
internal class ResumeProductCall(
    private val model: MenuViewModel,
    private val id: String,
) : suspend () -> ApiResponse<MenuProductDto> {
    /**
     * Sends only the id, with no request body, and returns the api response as is.
     */
    override suspend fun invoke(): ApiResponse<MenuProductDto> =
        model.api.resumeProduct(id)
}
