package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.ApiService
import `is`.spatula.merchant.core.network.models.MenuProductDto

/**
 * Resumes the given product through [ApiService.resumeProduct], keyed by its id.
 */
internal suspend fun resumeAllPausedProduct(
    api: ApiService,
    product: MenuProductDto,
) = api.resumeProduct(product.id)
