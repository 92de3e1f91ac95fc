package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.MenuVariantDto

/** See [runModifierCall] — same wrapper for the variant call. */
internal suspend fun runVariantCall(call: suspend () -> ApiResponse<MenuVariantDto>): ApiResponse<MenuVariantDto> = call()
