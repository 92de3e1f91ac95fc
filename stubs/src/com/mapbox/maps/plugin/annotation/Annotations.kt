// Stand-in for the Mapbox annotation plugin (com.mapbox.maps.plugin.annotation): see Maps.kt.
package com.mapbox.maps.plugin.annotation

import com.mapbox.maps.MapView
import java.util.WeakHashMap

class AnnotationPlugin internal constructor(val mapView: MapView) {
    /** The point annotation managers made on this map, in order: where a run sees its pins. */
    val managers: MutableList<com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager> = mutableListOf()
}

private val plugins = WeakHashMap<MapView, AnnotationPlugin>()

val MapView.annotations: AnnotationPlugin
    get() = synchronized(plugins) { plugins.getOrPut(this) { AnnotationPlugin(this) } }
