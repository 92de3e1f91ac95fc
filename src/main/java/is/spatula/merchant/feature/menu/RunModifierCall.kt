package `is`.spatula.merchant.feature.menu

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.MenuModifierDto

/** Invokes the given modifier call and returns its response. */
internal suspend fun runModifierCall(call: suspend () -> ApiResponse<MenuModifierDto>): ApiResponse<MenuModifierDto> = call()
