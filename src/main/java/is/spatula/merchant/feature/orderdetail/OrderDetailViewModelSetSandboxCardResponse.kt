package `is`.spatula.merchant.feature.orderdetail

import `is`.spatula.merchant.core.network.models.SandboxCardRequest

/** Persists the active sandbox test card. */
internal suspend fun OrderDetailViewModel.setSandboxCardResponse(card: String) =
    api.setSandboxCard(SandboxCardRequest(card = card))
