package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.MarketplaceStoreStatusDto
import `is`.spatula.merchant.core.network.models.MarketplaceStoreStatusRequest

/** Update the marketplace store status on the API. */
private suspend fun SettingsViewModel.setMarketplaceStoreStatus(
    online: Boolean,
    pauseMinutes: Int?,
): ApiResponse<MarketplaceStoreStatusDto> = api.setMarketplaceStoreStatus(MarketplaceStoreStatusRequest(online = online, pauseMinutes = pauseMinutes))
