package `is`.spatula.merchant.feature.orderdetail

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.EscalateCourierDto
import `is`.spatula.merchant.core.network.models.EscalateCourierRequest

/**
 * Sends an escalation request to the courier API, passing the accepted cost
 * [acceptedCostCents] if any.
 */
class DoEscalateResponse(
    private val viewModel: OrderDetailViewModel,
    private val acceptedCostCents: Int?,
) {
    /**
     * pendingDispatchAt is read on every invoke, so a dispatch time staged after construction is
     * still sent.
     */
    suspend operator fun invoke(): ApiResponse<EscalateCourierDto> {
        // Forward the staged dispatch time from UiState, read at request-build time.
        val pendingAt = viewModel._uiState.value.pendingDispatchAt
        // A null acceptedCostCents is passed through unchanged in the request.
        return viewModel.api.escalateCourier(viewModel.orderId, EscalateCourierRequest(acceptedCostCents, pendingAt))
    }
}
