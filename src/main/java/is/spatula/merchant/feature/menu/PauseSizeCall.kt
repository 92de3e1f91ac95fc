/*
 * Wraps a size pause within a category as a parameterless suspend function value. The response
 * type is Unit, so it carries no body.
 */
package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.PauseSizeRequest

// Pauses one size across a category.
internal class PauseSizeCall(
    private val model: MenuViewModel,
    private val categoryId: String,
    private val sizeName: String,
    private val pauseUntil: String,
) : suspend () -> ApiResponse<Unit> {
    /**
     * The category id is a separate argument, and sizeName and pauseUntil go in the request body.
     */
    override suspend fun invoke(): ApiResponse<Unit> =
        model.api.pauseSizeInCategory(categoryId, PauseSizeRequest(sizeName, pauseUntil))
}
