// Stand-in for the Mapbox annotation plugin (com.mapbox.maps.plugin.annotation): see Maps.kt.
package com.mapbox.maps.plugin.annotation

import com.mapbox.maps.MapView
import java.util.WeakHashMap

class AnnotationPlugin internal constructor(val mapView: MapView)

private val plugins = WeakHashMap<MapView, AnnotationPlugin>()

val MapView.annotations: AnnotationPlugin
    get() = synchronized(plugins) { plugins.getOrPut(this) { AnnotationPlugin(this) } }
