/*
 * Asks the view model's api for the printer list; printersDeferred is the variant that wraps this
 * call in safeApiCallSimple.
 */
package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.PrinterDto

internal suspend fun printersRequest(
    viewModel: SettingsViewModel,
): ApiResponse<List<PrinterDto>> = viewModel.api.getPrinters()
