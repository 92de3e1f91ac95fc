/*
 * Holds one table booking as a serializable record of ids, party size, time strings and status.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so deserialization still succeeds when a field is absent from the
 * input.
 */
@Serializable
data class FohTableBooking(
    val id: String = "",
    val tableId: String? = null,
    val customerName: String? = null,
    val partySize: Int = 0,
    val bookingTime: String = "",
    val seatingEndTime: String? = null,
    val status: String = "",
    val bookingRef: String? = null,
)
