package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.MarketplaceStoreStatusDto
import `is`.spatula.merchant.core.network.safeApiCallSimple

/** Fetches the current marketplace status for this store. */
private suspend fun SettingsViewModel.marketplaceDeferred(): ApiResponse<MarketplaceStoreStatusDto> =
    safeApiCallSimple { api.getMarketplaceStoreStatus() }
