/*
 * Sends a printer update that sets only the receipt, kitchen-ticket and copy-count options, and
 * returns the printer response. A null argument is passed into the request as null.
 */
package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.PrinterDto
import `is`.spatula.merchant.core.network.models.UpdatePrinterRequest

private suspend fun SettingsViewModel.updatePrinterOptionsResponse(
    printerId: String,
    printReceipt: Boolean?,
    printKitchenTicket: Boolean?,
    printCopies: Int?,
): ApiResponse<PrinterDto> = api.updatePrinter(
    printerId,
    UpdatePrinterRequest(
        printReceipt = printReceipt,
        printKitchenTicket = printKitchenTicket,
        printCopies = printCopies,
    ),
)
