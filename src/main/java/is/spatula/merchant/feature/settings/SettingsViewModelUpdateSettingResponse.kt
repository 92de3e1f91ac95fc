/*
 * Forwards a settings request that the caller has already built to the API, and returns the
 * response holding the store settings.
 */
package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.StoreSettingsDto
import `is`.spatula.merchant.core.network.models.UpdateSettingsRequest

private suspend fun SettingsViewModel.updateSettingResponse(request: UpdateSettingsRequest): ApiResponse<StoreSettingsDto> =
    api.updateSettings(request)
