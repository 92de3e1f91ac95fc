/*
 * Fetches the printer code by running printerCodeRequest inside safeApiCallSimple and returning
 * the ApiResponse it yields; callers must be in a coroutine.
 */
package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.PrinterCodeDto
import `is`.spatula.merchant.core.network.safeApiCallSimple

internal suspend fun printerCodeDeferred(
    viewModel: SettingsViewModel,
): ApiResponse<PrinterCodeDto> = safeApiCallSimple { printerCodeRequest(viewModel) }
