package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.ApiService

/**
 * Resumes the product with the given id through [ApiService.resumeProduct].
 */
internal suspend fun resumeProductRequest(
    api: ApiService,
    productId: String,
) = api.resumeProduct(productId)
