/*
 * Holds a serializable latitude, longitude and timestamp; absent fields decode as zero.
 */
package `is`.spatula.merchant.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class DriverLocationDto(
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val ts: Long = 0L,
)
