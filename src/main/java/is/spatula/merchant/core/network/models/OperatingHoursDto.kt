/*
 * Serializable record of one day's hours; every property has a default, so JSON lacking any key
 * still decodes.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class OperatingHoursDto(
    val id: String = "",
    val dayOfWeek: Int = 0,
    val openTime: String? = null,
    val closeTime: String? = null,
    val isClosed: Boolean = false,
    val serviceType: String? = null
)
