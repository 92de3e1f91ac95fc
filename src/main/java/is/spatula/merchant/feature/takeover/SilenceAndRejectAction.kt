package `is`.spatula.merchant.feature.takeover

import androidx.compose.runtime.MutableState
import `is`.spatula.merchant.core.network.models.OrderDto

// Silences the alert and marks the order as the one awaiting rejection
internal class SilenceAndRejectAction(
    private val silence: () -> Unit,
    private val order: OrderDto,
    private val rejectTarget: MutableState<OrderDto?>,
) : () -> Unit {
    override fun invoke() {
        // Setting the target replaces any order previously awaiting rejection.
        silence()
        rejectTarget.value = order
    }
}
