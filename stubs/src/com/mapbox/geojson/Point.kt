// Stand-in for Mapbox GeoJSON's Point (com.mapbox.geojson), part of the Mapbox Maps SDK that no package
// registry serves. Only the members the app calls.
package com.mapbox.geojson

class Point private constructor(private val lng: Double, private val lat: Double) {
    fun longitude(): Double = lng

    fun latitude(): Double = lat

    override fun equals(other: Any?): Boolean = other is Point && other.lng == lng && other.lat == lat

    override fun hashCode(): Int = 31 * lng.hashCode() + lat.hashCode()

    override fun toString(): String = "Point($lng, $lat)"

    companion object {
        @JvmStatic
        fun fromLngLat(longitude: Double, latitude: Double): Point = Point(longitude, latitude)
    }
}
