package `is`.spatula.merchant.feature.orderdetail

import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.safeApiCallSimple

import java.time.Instant

import kotlinx.coroutines.flow.update

/**
 * Fetches the full order detail from the API.
 */
class FetchOrderCoroutine(
    private val silent: Boolean,
    private val viewModel: OrderDetailViewModel,
) {
    suspend operator fun invoke() {
        if (!silent) {
            // Only show the full-screen spinner when no order is loaded yet.
            viewModel._uiState.update {
                it.copy(isLoading = it.order == null, error = null)
            }
        }
        val response = safeApiCallSimple { viewModel.api.getOrder(viewModel.orderId) }
        // A success flag with null data is handled as a failure.
        if (response.success && response.data != null) {
            // Apply the staged optimistic status over the fetched one, then clear it.
            val staged = viewModel.stagedStatus
            // The staged status is used up by the first successful fetch even when it matches. A
            // failed fetch leaves it for the next attempt.
            viewModel.stagedStatus = null
            // Carry the sticky courier-dispatch details over onto the fetched order.
            val hydrated = with(viewModel) { response.data.withStickyCourierDetails() }
            // The staged status wins only when it differs from the fetched one. The cache below
            // therefore stores the merged order.
            val mergedOrder = if (staged != null && hydrated.status != staged) {
                hydrated.copy(status = staged)
            } else hydrated
            // Cache the fetched snapshot.
            viewModel.orderCache.putFull(mergedOrder)
            viewModel._uiState.update { it.copy(
                order = mergedOrder,
                isLoading = false,
                isRefreshing = false,
                // Silent refetches keep any previous load error.
                error = if (silent) it.error else null,
            ) }
            // If the order is in sandbox mode, proactively load the sandbox card so it shows
            // without the user needing to tap the Delivery chip first.
            if (mergedOrder.courierSandbox && viewModel._uiState.value.sandboxCard == null) {
                viewModel.loadSandboxCard()
            }
            // Once a pending courier confirmation resolves, clear it; if the order is eligible
            // for escalation, request a courier quote.
            if (viewModel.uberConfirmPending && (mergedOrder.courierEscalationEligible || mergedOrder.status != "pending")) {
                // Clearing the flag and the saved ready time means a quote is requested at most
                // once per pending confirmation.
                viewModel.uberConfirmPending = false
                viewModel.savedStateHandle["uberReadyAt"] = 0L
                if (mergedOrder.courierEscalationEligible) {
                    viewModel._uiState.update { s ->
                        if (viewModel.uberReadyAtMs < 0L) {
                            // A negative uberReadyAtMs means the courier is ready now. Otherwise
                            // it is read as epoch milliseconds.
                            s.copy(pendingQuoteReadyNow = true)
                        } else {
                            s.copy(pendingQuoteReadyAt = Instant.ofEpochMilli(viewModel.uberReadyAtMs))
                        }
                    }
                    // Runs after the ready time has been written to UiState.
                    viewModel.requestCourierQuote()
                }
            }
        } else if (!silent) {
            // If the error has no displayMessage, the generic load-failure string is shown.
            viewModel._uiState.update {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    error = response.error?.displayMessage ?: viewModel.app.getString(R.string.error_failed_load_order),
                )
            }
        }
        // Silent refetch failures leave the state untouched.
    }
}
