package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.StoreDto
import `is`.spatula.merchant.core.network.models.UpdateStoreRequest

/**
 * Pause store API request construction. A blank reason is sent as null.
 */
internal suspend fun MainViewModel.pauseStoreRequest(
    pauseUntilIso: String?,
    reason: String,
    services: List<String>?,
): ApiResponse<StoreDto> =
    api.updateStore(
        UpdateStoreRequest(
            false,
            pauseUntilIso,
            reason.ifBlank { null },
            services,
        ),
    )
