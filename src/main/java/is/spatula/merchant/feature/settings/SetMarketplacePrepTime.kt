package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.MarketplacePrepTimeDto
import `is`.spatula.merchant.core.network.models.MarketplacePrepTimeRequest

/** Update the marketplace prep time on the API. */
private suspend fun SettingsViewModel.setMarketplacePrepTime(minutes: Int): ApiResponse<MarketplacePrepTimeDto> =
    api.setMarketplacePrepTime(MarketplacePrepTimeRequest(minutes = minutes))
