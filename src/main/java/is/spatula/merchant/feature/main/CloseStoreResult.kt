/*
 * Asks the server to close the store, sending the reopen time as a JSON string, or an explicit
 * JSON null when none is given.
 */
package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.CloseStoreRequest
import `is`.spatula.merchant.core.network.models.StoreDto
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun MainViewModel.closeStoreResult(reopenAtIso: String?): ApiResponse<StoreDto> =
  api.closeStore(
    CloseStoreRequest(pauseUntil = reopenAtIso?.let { JsonPrimitive(it) } ?: JsonNull),
  )
