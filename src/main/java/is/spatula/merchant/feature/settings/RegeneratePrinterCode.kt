package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.PrinterCodeDto

/** Regenerate the printer code on the API. */
private suspend fun SettingsViewModel.regeneratePrinterCode(): ApiResponse<PrinterCodeDto> = api.regeneratePrinterCode()
