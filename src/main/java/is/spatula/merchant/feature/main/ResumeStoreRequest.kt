/*
 * Updates the store with a request whose first argument is true and whose other fields are null or
 * an empty list.
 */
package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.StoreDto
import `is`.spatula.merchant.core.network.models.UpdateStoreRequest

internal suspend fun MainViewModel.resumeStoreRequest(): ApiResponse<StoreDto> =
    api.updateStore(UpdateStoreRequest(true, null, null, emptyList()))
