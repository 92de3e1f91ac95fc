/*
 * Requests the store from the view model's api; storeDeferred is the variant wrapped in
 * safeApiCallSimple.
 */
package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.StoreDto

internal suspend fun storeRequest(
    viewModel: SettingsViewModel,
): ApiResponse<StoreDto> = viewModel.api.getStore()
