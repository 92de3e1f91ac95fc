/*
 * Holds a store's ordering, pause, busy-mode, locale and location status; since every property has
 * a default, kotlinx.serialization fills in any key the payload omits.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * pauseUntil and busyUntil stay raw strings, with no time parsing here.
 */
@Serializable
data class StoreStatusDto(
    val isAcceptingOrders: Boolean = true,
    val isCurrentlyOpen: Boolean = true,
    val pauseUntil: String? = null,
    val pauseReason: String? = null,
    val logoUrl: String? = null,
    val timezone: String = "Australia/Sydney",
    val locale: String = "en-AU",
    val currency: String = "AUD",
    val driverTrackingEnabled: Boolean = false,
    val bookingsEnabled: Boolean = false,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val busyModeEnabled: Boolean = false,
    val busyExtraMinutes: Int = 0,
    val busyUntil: String? = null,
    val busySuggestedMinutes: Int = 0,
    val kitchenQueue: Int = 0
)
