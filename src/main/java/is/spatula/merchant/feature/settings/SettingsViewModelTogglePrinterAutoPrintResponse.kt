/*
 * Sends a printer update that sets only the autoPrint field to the given flag, and returns the API
 * response holding the printer.
 */
package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.PrinterDto
import `is`.spatula.merchant.core.network.models.UpdatePrinterRequest

private suspend fun SettingsViewModel.togglePrinterAutoPrintResponse(
    printerId: String,
    enabled: Boolean,
): ApiResponse<PrinterDto> = api.updatePrinter(
    printerId,
    UpdatePrinterRequest(autoPrint = enabled),
)
