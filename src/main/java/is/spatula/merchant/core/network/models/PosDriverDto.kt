/*
 * Holds a driver record for kotlinx serialization, with optional contact, vehicle, location and
 * active-order fields.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding JSON that lacks id, name or driverStatus gives
 * empty strings and "idle" instead of failing.
 */
@Serializable
data class PosDriverDto(
    val id: String = "",
    val name: String = "",
    val phone: String? = null,
    val vehicleType: String? = null,
    val vehiclePlate: String? = null,
    val onboardingStatus: String? = null,
    val driverStatus: String = "idle",
    val lastSeenAt: String? = null,
    val location: DriverLocationDto? = null,
    val activeOrder: DriverActiveOrderDto? = null,
)
