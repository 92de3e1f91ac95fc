package `is`.spatula.merchant.feature.bookings

import `is`.spatula.merchant.core.network.models.FohTableBooking

/** A table identity with its bookings. `id` is the unique key. */
internal data class TableRef(
    val id: String,
    val name: String,
    val capacity: Int,
    val section: String?,
    /** All bookings at this table. */
    val bookings: List<FohTableBooking>,
)
