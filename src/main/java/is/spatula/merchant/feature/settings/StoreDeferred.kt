/*
 * Loads the store by running storeRequest inside safeApiCallSimple and returning the resulting
 * ApiResponse to the suspending caller.
 */
package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.StoreDto
import `is`.spatula.merchant.core.network.safeApiCallSimple

internal suspend fun storeDeferred(
    viewModel: SettingsViewModel,
): ApiResponse<StoreDto> = safeApiCallSimple { storeRequest(viewModel) }
