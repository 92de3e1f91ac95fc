package `is`.spatula.merchant.feature.map

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.Style
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager

/** Hands the loaded map style, together with the captured map state, to the map setup. */
class MapScreenStyleLoadedListener(
    private final val mapView: MapView,
    private final val storeAnnotationRef: MutableState<PointAnnotationManager?>,
    private final val context: Context,
    private final val annotationManagerRef: MutableState<PointAnnotationManager?>,
    private final val storeLatitude: Double,
    private final val storeLongitude: Double,
    private final val onMapReady: (MapboxMap) -> Unit
) : Style.OnStyleLoaded {
    /**
     * Invoked once the style has loaded. Store coordinates and the callback are fixed when the
     * listener is created, so later changes to them are not seen here.
     */
    public override fun onStyleLoaded(style: Style) {
        onMapStyleLoaded(
            this.mapView,
            this.storeAnnotationRef,
            this.context,
            this.annotationManagerRef,
            this.storeLatitude,
            this.storeLongitude,
            this.onMapReady,
            style
        )
    }
}
