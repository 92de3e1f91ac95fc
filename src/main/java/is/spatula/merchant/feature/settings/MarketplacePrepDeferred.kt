package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.MarketplacePrepTimeDto

/** Fetches the marketplace prep-time setting. */
private suspend fun SettingsViewModel.marketplacePrepDeferred(): ApiResponse<MarketplacePrepTimeDto> =
    api.getMarketplacePrepTime()
