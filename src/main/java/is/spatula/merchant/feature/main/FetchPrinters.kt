/*
 * Loads the printer list from the API and returns the response unchanged.
 */
package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.PrinterDto

internal suspend fun MainViewModel.fetchPrinters(): ApiResponse<List<PrinterDto>> =
    api.getPrinters()
