/*
 * Loads the printer list by running printersRequest inside safeApiCallSimple and handing back the
 * ApiResponse it yields.
 */
package `is`.spatula.merchant.feature.settings

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.PrinterDto
import `is`.spatula.merchant.core.network.safeApiCallSimple

internal suspend fun printersDeferred(
    viewModel: SettingsViewModel,
): ApiResponse<List<PrinterDto>> = safeApiCallSimple { printersRequest(viewModel) }
