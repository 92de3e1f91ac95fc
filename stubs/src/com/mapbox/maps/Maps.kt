// Stand-in for the Mapbox Maps SDK (com.mapbox.maps), a map renderer that no package registry serves.
// MapView is a plain View that draws nothing: it keeps its style, camera and annotations and calls the
// style-loaded callback, so the app's own map code runs. Only the members the app calls.
package com.mapbox.maps

import android.content.Context
import android.widget.FrameLayout
import com.mapbox.geojson.Point

class MapView(context: Context) : FrameLayout(context) {
    /** Read as `mapView.mapboxMap` or `mapView.getMapboxMap()`. */
    val mapboxMap: MapboxMap = MapboxMap()

    fun onDestroy() {
        mapboxMap.destroyed = true
    }
}

class MapboxMap internal constructor() {
    var style: Style? = null
        private set
    var camera: CameraOptions? = null
        private set
    internal var destroyed = false

    fun loadStyle(styleUri: String, onStyleLoaded: Style.OnStyleLoaded) {
        val loaded = Style(styleUri)
        style = loaded
        onStyleLoaded.onStyleLoaded(loaded)
    }

    fun setCamera(options: CameraOptions) {
        camera = CameraOptions(options.center ?: camera?.center, options.zoom ?: camera?.zoom)
    }

    fun flyTo(options: CameraOptions, animationOptions: Any? = null) = setCamera(options)
}

class Style internal constructor(val styleUri: String) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    companion object {
        const val MAPBOX_STREETS = "mapbox://styles/mapbox/streets-v12"
        const val LIGHT = "mapbox://styles/mapbox/light-v11"
    }
}

class CameraOptions internal constructor(val center: Point?, val zoom: Double?) {
    class Builder {
        private var center: Point? = null
        private var zoom: Double? = null

        fun center(center: Point?): Builder = apply { this.center = center }

        fun zoom(zoom: Double?): Builder = apply { this.zoom = zoom }

        fun build(): CameraOptions = CameraOptions(center, zoom)
    }
}
