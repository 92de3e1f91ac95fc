package `is`.spatula.merchant.feature.orderdetail

import `is`.spatula.merchant.core.network.models.EphemeralKeyRequest

/** Requests a Stripe ephemeral key for card verification. */
internal suspend fun OrderDetailViewModel.verifyCardResponse() =
    api.createStripeEphemeralKey(EphemeralKeyRequest("2020-03-02"))
