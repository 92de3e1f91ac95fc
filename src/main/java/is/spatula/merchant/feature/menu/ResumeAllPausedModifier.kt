package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.ApiService
import `is`.spatula.merchant.core.network.models.MenuModifierDto

/**
 * Resumes the given modifier through [ApiService.resumeModifier], keyed by its id.
 */
internal suspend fun resumeAllPausedModifier(
    api: ApiService,
    modifier: MenuModifierDto,
) = api.resumeModifier(modifier.id)
