/*
 * Reads the marketplace prep-time setting in two ways: a raw request on the view model's api, and
 * a variant that runs that request inside safeApiCallSimple.
 */
package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.MarketplacePrepTimeDto
import `is`.spatula.merchant.core.network.safeApiCallSimple

/** Fetches the marketplace prep-time setting. */
internal suspend fun marketplacePrepRequest(viewModel: SettingsViewModel): ApiResponse<MarketplacePrepTimeDto> =
    viewModel.api.getMarketplacePrepTime()

/**
 * Reuses marketplacePrepRequest, so the wrapped call sends the same request as the raw one.
 */
internal suspend fun marketplacePrepDeferred(
    viewModel: SettingsViewModel,
): ApiResponse<MarketplacePrepTimeDto> = safeApiCallSimple { marketplacePrepRequest(viewModel) }
