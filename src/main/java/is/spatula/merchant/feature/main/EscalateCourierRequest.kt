package `is`.spatula.merchant.feature.main

import `is`.spatula.merchant.core.network.models.ApiResponse
import `is`.spatula.merchant.core.network.models.EscalateCourierDto
import `is`.spatula.merchant.core.network.models.EscalateCourierRequest
import java.time.Instant

/**
 * Escalate courier API request construction. The dispatch time is sent as an ISO string, or null.
 */
internal suspend fun MainViewModel.escalateCourierRequest(
    orderId: String,
    acceptedCostCents: Int?,
    dispatchAt: Instant?,
): ApiResponse<EscalateCourierDto> =
    api.escalateCourier(
        orderId,
        EscalateCourierRequest(
            acceptedCostCents,
            dispatchAt?.toString(),
        ),
    )
