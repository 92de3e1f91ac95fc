package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.CreatePrinterRequest
import `is`.spatula.merchant.core.network.models.PrinterDto

/**
 * Registers the device's built-in Sunmi printer on the server, with the
 * `sunmi_internal` connection type and no network address.
 */
private suspend fun SettingsViewModel.addSunmiInternalPrinterResponse(
    paperWidth: Int,
    defaultTemplateId: String,
): ApiResponse<PrinterDto> {
    // The name comes from a string resource, so it follows the app's locale.
    val name = app.getString(R.string.settings_builtin_name)
    // ip_address and port stay null because this printer uses the sunmi_internal connection type
    // rather than a network address.
    val request = CreatePrinterRequest(
        name = name,
        connection_type = "sunmi_internal",
        ip_address = null,
        port = null,
        paper_width = paperWidth,
        is_active = true,
        receipt_template_id = defaultTemplateId,
    )
    return api.createPrinter(request)
}
