package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.ApiService
import `is`.spatula.merchant.core.network.models.ResumeSizeRequest

/**
 * Resumes the named size across a category through
 * [ApiService.resumeSizeInCategory], sending the size name in a [ResumeSizeRequest].
 */
internal suspend fun resumeSizeInCategoryRequest(
    api: ApiService,
    categoryId: String,
    sizeName: String,
) = api.resumeSizeInCategory(categoryId, ResumeSizeRequest(sizeName))
