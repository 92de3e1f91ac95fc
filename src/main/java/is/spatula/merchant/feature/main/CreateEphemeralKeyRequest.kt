package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.EphemeralKeyDto
import `is`.spatula.merchant.core.network.models.EphemeralKeyRequest

/**
 * Stripe ephemeral customer key API request construction.
 */
internal suspend fun MainViewModel.createEphemeralKeyRequest(): ApiResponse<EphemeralKeyDto> =
    api.createStripeEphemeralKey(EphemeralKeyRequest("2020-03-02"))
