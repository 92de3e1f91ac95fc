/*
 * Runs when the surrounding Compose effect is disposed: it empties the three shared maps, sets
 * both annotation manager holders to null, and destroys and clears the held MapView if there is
 * one.
 */
package `is`.spatula.merchant.feature.map

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager

/** Clean up annotation references and caches, then destroy the MapView. */
class MapScreenDeliveryMapOnDispose(
    private val annotationsByOrder: MutableMap<*, *>,
    private val annotationsByDriver: MutableMap<*, *>,
    private val pinCache: MutableMap<*, *>,
    private val annotationManagerRef: MutableState<PointAnnotationManager?>,
    private val storeAnnotationRef: MutableState<PointAnnotationManager?>,
    private val mapViewRef: MutableState<MapView?>
) : DisposableEffectResult {
    override fun dispose() {
        annotationsByOrder.clear()
        annotationsByDriver.clear()
        pinCache.clear()
        annotationManagerRef.value = null
        storeAnnotationRef.value = null
        // Copying the state into a local lets the null check smart-cast it. If no MapView was ever
        // stored, only the holder reset below runs.
        val mapView = mapViewRef.value
        if (mapView != null) {
            mapView.onDestroy()
        }
        mapViewRef.value = null
    }
}
