/*
 * Wraps a pause of one product as a parameterless suspend function value. It holds the id, the
 * pause end and the reason until it is invoked.
 */
package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.MenuProductDto
import `is`.spatula.merchant.core.network.models.PauseProductRequest

// Pauses a single product.
internal class PauseSingleProductCall(
    private val model: MenuViewModel,
    private val productId: String,
    private val pauseUntil: String,
    private val reason: String,
) : suspend () -> ApiResponse<MenuProductDto> {
    /**
     * Builds a new request from pauseUntil and reason on each invoke and returns the api response
     * as is.
     */
    override suspend fun invoke(): ApiResponse<MenuProductDto> =
        model.api.pauseProduct(productId, PauseProductRequest(pauseUntil, reason))
}
