package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.MarketplacePrepTimeDto
import `is`.spatula.merchant.core.network.safeApiCallSimple

/**
 * Runs marketplacePrepRequest inside safeApiCallSimple, keeping the same ApiResponse result type.
 */
internal suspend fun marketplacePrepDeferred(
    viewModel: SettingsViewModel,
): ApiResponse<MarketplacePrepTimeDto> = safeApiCallSimple { marketplacePrepRequest(viewModel) }
