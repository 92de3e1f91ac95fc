package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.ApiService
import `is`.spatula.merchant.core.network.models.MenuProductDto
import `is`.spatula.merchant.core.network.models.MenuVariantDto

/**
 * Resumes a variant of the given product through [ApiService.resumeVariant],
 * keyed by the product id and the variant id.
 */
internal suspend fun resumeAllPausedVariant(
    api: ApiService,
    product: MenuProductDto,
    variant: MenuVariantDto,
) = api.resumeVariant(product.id, variant.id)
