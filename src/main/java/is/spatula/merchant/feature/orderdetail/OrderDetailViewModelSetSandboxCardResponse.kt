package `is`.spatula.merchant.feature.orderdetail

import `is`.spatula.merchant.core.network.models.SandboxCardRequest

/** Persists the active sandbox test card. */
private suspend fun OrderDetailViewModel.setSandboxCardResponse(card: String) =
    api.setSandboxCard(SandboxCardRequest(activeCard = card))
