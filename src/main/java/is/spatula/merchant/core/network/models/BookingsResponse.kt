/*
 * Holds one page of bookings; absent keys decode as an empty list, page 1, limit 100.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class BookingsResponse(
    val bookings: List<BookingDto> = emptyList(),
    val page: Int = 1,
    val limit: Int = 100,
)
