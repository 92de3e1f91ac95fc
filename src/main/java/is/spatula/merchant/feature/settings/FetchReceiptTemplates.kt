package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.ReceiptTemplateListResponse

/** Fetch receipt templates from the API. */
internal suspend fun SettingsViewModel.fetchReceiptTemplates(): ApiResponse<ReceiptTemplateListResponse> = api.getReceiptTemplates()
