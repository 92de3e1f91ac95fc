package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.ReceiptTemplateListResponse
import `is`.spatula.merchant.core.network.safeApiCallSimple

/** Fetch receipt templates wrapped in a safe API call. */
internal suspend fun SettingsViewModel.loadReceiptTemplates(): ApiResponse<ReceiptTemplateListResponse> =
    safeApiCallSimple { fetchReceiptTemplates() }
