/*
 * Serializable record of one driver's shift: cash, card and already-paid amounts in integer cents,
 * plus deliveries completed.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class DriverShiftDto(
    val driverId: String = "",
    val name: String = "",
    val cashCents: Int = 0,
    val cardCents: Int = 0,
    val alreadyPaidCents: Int = 0,
    val deliveriesCompleted: Int = 0,
)
