/*
 * Wraps one product pause as a parameterless suspend function value. PauseAllInCategoryAction
 * builds one of these for each product id and passes it to the bulk scope.
 */
package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.MenuProductDto
import `is`.spatula.merchant.core.network.models.PauseProductRequest

// Pauses one product of a category.
internal class PauseCategoryProductCall(
    private val model: MenuViewModel,
    private val id: String,
    private val pauseUntil: String,
    private val reason: String,
) : suspend () -> ApiResponse<MenuProductDto> {
    /**
     * Puts pauseUntil and reason in a request body and returns the api response as is.
     */
    override suspend fun invoke(): ApiResponse<MenuProductDto> =
        model.api.pauseProduct(id, PauseProductRequest(pauseUntil, reason))
}
