/*
 * Issues the printer code call through the view model's api directly, without the
 * safeApiCallSimple wrapping that printerCodeDeferred adds.
 */
package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.PrinterCodeDto

internal suspend fun printerCodeRequest(
    viewModel: SettingsViewModel,
): ApiResponse<PrinterCodeDto> = viewModel.api.getPrinterCode()
