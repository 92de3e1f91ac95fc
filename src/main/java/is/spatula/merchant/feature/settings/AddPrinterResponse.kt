/*
 * Builds a printer-creation request from the caller's name, address, port, paper width and
 * template, then sends it through the view model's api.
 */
package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.CreatePrinterRequest
import `is`.spatula.merchant.core.network.models.PrinterDto

/** Creates a new printer on the server. */
private suspend fun SettingsViewModel.addPrinterResponse(
    name: String,
    ipAddress: String,
    port: Int,
    paperWidth: Int,
    receiptTemplateId: String,
): ApiResponse<PrinterDto> {
    // New printers always start active, because is_active is fixed to true.
    val request = CreatePrinterRequest(
        name = name,
        ip_address = ipAddress,
        port = port,
        paper_width = paperWidth,
        is_active = true,
        receipt_template_id = receiptTemplateId,
    )
    return api.createPrinter(request)
}
