/*
 * Implements Mapbox's Style.OnStyleLoaded by passing the loaded style to onMapStyleLoaded. Along
 * with it go the map view, context, store coordinates, both annotation manager holders and the
 * onMapReady callback captured at construction.
 */
package `is`.spatula.merchant.feature.map

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.Style
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager

/** Hands the loaded map style, together with the captured map state, to the map setup. */
class MapScreenStyleLoadedListener(
    private val mapView: MapView,
    private val storeAnnotationRef: MutableState<PointAnnotationManager?>,
    private val context: Context,
    private val annotationManagerRef: MutableState<PointAnnotationManager?>,
    private val storeLatitude: Double,
    private val storeLongitude: Double,
    private val onMapReady: (MapboxMap) -> Unit
) : Style.OnStyleLoaded {
    override fun onStyleLoaded(style: Style) {
        // The style comes last in the argument list. The holders are passed as the same objects,
        // so anything onMapStyleLoaded stores in them is visible to code that reads them later.
        onMapStyleLoaded(
            mapView,
            storeAnnotationRef,
            context,
            annotationManagerRef,
            storeLatitude,
            storeLongitude,
            onMapReady,
            style
        )
    }
}
