package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

/** Booking (reservation) as returned by the API. */
@Serializable
data class BookingDto(
    val id: String = "",
    val storeId: String = "",
    val customerId: String? = null,
    val tableId: String? = null,
    val shiftId: String? = null,
    val bookingDate: String = "",
    val bookingTime: String = "",
    val seatingEndTime: String? = null,
    val partySize: Int = 0,
    val status: String = "confirmed",
    val source: String? = null,
    val bookingRef: String? = null,
    val specialRequests: String? = null,
    val depositAmount: Int? = null,
    val depositType: String? = null,
    val depositStatus: String? = null,
    val depositMode: String? = null,
    val noshowChargeAmount: Int? = null,
    val hasChildren: Boolean = false,
    val needsHighchair: Boolean = false,
    val highchairDetails: String? = null,
    val customerName: String? = null,
    val customerPhone: String? = null,
    val customerEmail: String? = null,
    val confirmedAt: String? = null,
    val seatedAt: String? = null,
    val completedAt: String? = null,
    val cancelledAt: String? = null,
    val cancellationReason: String? = null,
    val noshowAt: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val tableName: String? = null,
)
