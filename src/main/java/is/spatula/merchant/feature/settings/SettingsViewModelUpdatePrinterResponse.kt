/*
 * Sends a printer edit and returns the printer response. An empty IP address is sent as null, and
 * so is a port of zero or below: port 9100 is sent as 9100, but port 0 is sent as null.
 */
package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.PrinterDto
import `is`.spatula.merchant.core.network.models.UpdatePrinterRequest

private suspend fun SettingsViewModel.updatePrinterResponse(
    printerId: String,
    name: String?,
    ipAddress: String,
    port: Int,
    paperWidth: Int,
    receiptTemplateIds: List<String>,
): ApiResponse<PrinterDto> = api.updatePrinter(
    printerId,
    UpdatePrinterRequest(
        name = name,
        ipAddress = ipAddress.ifEmpty { null },
        port = port.takeIf { it > 0 },
        paperWidth = paperWidth,
        receiptTemplateIds = receiptTemplateIds,
    ),
)
