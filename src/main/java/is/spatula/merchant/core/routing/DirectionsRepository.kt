package `is`.spatula.merchant.core.routing

import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Driving-time estimates between two points, worked out on the device from the great-circle
 * distance: roads wind ([ROAD_FACTOR]) and urban traffic averages [AVERAGE_SPEED_KMH].
 */
@Singleton
class DirectionsRepository @Inject constructor() {

    /** Whole minutes (at least 1) from origin to destination, or null for an invalid coordinate. */
    suspend fun drivingMinutes(
        originLat: Double,
        originLng: Double,
        destLat: Double,
        destLng: Double,
    ): Int? {
        if (listOf(originLat, destLat).any { it.isNaN() || it !in -90.0..90.0 }) return null
        if (listOf(originLng, destLng).any { it.isNaN() || it !in -180.0..180.0 }) return null
        val km = haversineKm(originLat, originLng, destLat, destLng) * ROAD_FACTOR
        return (km / AVERAGE_SPEED_KMH * 60.0).roundToInt().coerceAtLeast(1)
    }

    private fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        return 2 * EARTH_RADIUS_KM * asin(sqrt(a))
    }

    private companion object {
        const val EARTH_RADIUS_KM = 6371.0
        const val ROAD_FACTOR = 1.3
        const val AVERAGE_SPEED_KMH = 30.0
    }
}
