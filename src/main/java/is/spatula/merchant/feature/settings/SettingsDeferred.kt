/*
 * Loads store settings by running settingsRequest inside safeApiCallSimple and returning the
 * ApiResponse it produces, so callers must suspend.
 */
package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.StoreSettingsDto
import `is`.spatula.merchant.core.network.safeApiCallSimple

internal suspend fun settingsDeferred(
    viewModel: SettingsViewModel,
): ApiResponse<StoreSettingsDto> = safeApiCallSimple { settingsRequest(viewModel) }
