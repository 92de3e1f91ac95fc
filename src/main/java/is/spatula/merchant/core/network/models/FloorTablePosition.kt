package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Table position and layout on the floor plan */
@Serializable
data class FloorTablePosition(
    @SerialName("id") val tableId: String = "",
    @SerialName("name") val tableName: String = "",
    val floorX: Double = 0.0,
    val floorY: Double = 0.0,
    val floorWidth: Double = 80.0,
    val floorHeight: Double = 80.0,
    val floorRotation: Double = 0.0,
    val floorShape: String = "rect",
    val isVisible: Boolean = true,
    val capacity: Int = 0,
    val minCapacity: Int = 0,
    val location: String? = null,
    val isActive: Boolean = true,
    val section: String? = null,
    val sectionId: String? = null,
    val currentBookings: List<FohTableBooking> = emptyList(),
)
