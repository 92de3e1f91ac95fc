// Stand-in for the Mapbox point annotations (com.mapbox.maps.plugin.annotation.generated): see Maps.kt.
// A manager keeps the annotations it created, in order, so a run can see the pins.
package com.mapbox.maps.plugin.annotation.generated

import android.graphics.Bitmap
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.AnnotationPlugin

class PointAnnotation internal constructor(val id: Long, var point: Point, var iconImageBitmap: Bitmap?)

class PointAnnotationOptions {
    internal var point: Point? = null
    internal var icon: Bitmap? = null

    fun withPoint(point: Point): PointAnnotationOptions = apply { this.point = point }

    fun withIconImage(icon: Bitmap): PointAnnotationOptions = apply { this.icon = icon }
}

fun interface OnPointAnnotationClickListener {
    fun onAnnotationClick(annotation: PointAnnotation): Boolean
}

class PointAnnotationManager internal constructor(val mapView: MapView) {
    private var nextId = 0L
    private val clickListeners = mutableListOf<OnPointAnnotationClickListener>()
    val annotations: MutableList<PointAnnotation> = mutableListOf()

    fun create(options: PointAnnotationOptions): PointAnnotation =
        PointAnnotation(nextId++, requireNotNull(options.point) { "A point annotation needs a point" }, options.icon)
            .also { annotations += it }

    fun update(annotation: PointAnnotation) {
        val index = annotations.indexOfFirst { it.id == annotation.id }
        if (index >= 0) annotations[index] = annotation
    }

    fun delete(annotation: PointAnnotation) {
        annotations.removeAll { it.id == annotation.id }
    }

    fun deleteAll() = annotations.clear()

    fun addClickListener(listener: OnPointAnnotationClickListener): Boolean = clickListeners.add(listener)

    /** What a tap on [annotation] does: the listeners in order until one handles it. */
    fun click(annotation: PointAnnotation): Boolean = clickListeners.any { it.onAnnotationClick(annotation) }
}

fun AnnotationPlugin.createPointAnnotationManager(): PointAnnotationManager = PointAnnotationManager(mapView).also { managers += it }
