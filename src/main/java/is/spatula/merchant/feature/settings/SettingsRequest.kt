/*
 * Requests store settings from the view model's api directly; settingsDeferred adds the
 * safeApiCallSimple wrapping around this call.
 */
package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.StoreSettingsDto

internal suspend fun settingsRequest(
    viewModel: SettingsViewModel,
): ApiResponse<StoreSettingsDto> = viewModel.api.getSettings()
