/*
 * Wraps the api's product fetch as a parameterless suspend function value that runs only when
 * invoked.
 */
package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.MenuProductDto

// Fetches the menu products.
internal class ProductsResponseCall(private val model: MenuViewModel) : suspend () -> ApiResponse<List<MenuProductDto>> {
    /**
     * Returns the api response as is, with no sorting or error handling.
     */
    override suspend fun invoke(): ApiResponse<List<MenuProductDto>> = model.api.getMenuProducts()
}
