/*
 * Turns updateMapView into a single-argument (View) -> Unit callback by capturing every other
 * input when the object is built. These inputs are the annotation manager holders, the last-focus
 * and selection holders, the order and driver lists with their annotation maps, the store
 * position, camera focus, selected ids, pin bitmap cache and dismiss callback. The mutable maps
 * and holders are passed on as the same objects, so any change updateMapView makes to them is seen
 * by later calls and by other code holding them.
 */
package `is`.spatula.merchant.feature.map

import android.view.View
import androidx.compose.runtime.MutableState
import android.graphics.Bitmap
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import `is`.spatula.merchant.core.network.models.ActiveDeliveryDto
import `is`.spatula.merchant.core.network.models.PosDriverDto

/** Refreshes the map view with the current orders, drivers and selection. */
class MapScreenMapViewUpdate(
    private val annotationManagerRef: MutableState<PointAnnotationManager?>,
    private val storeAnnotationRef: MutableState<PointAnnotationManager?>,
    private val lastFocusRef: MutableState<Pair<Double, Double>?>,
    private val orders: List<ActiveDeliveryDto>,
    private val annotationsByOrder: MutableMap<String, PointAnnotation>,
    private val drivers: List<PosDriverDto>,
    private val annotationsByDriver: MutableMap<String, PointAnnotation>,
    private val selectionRef: MutableState<String?>,
    private val storeLatitude: Double,
    private val storeLongitude: Double,
    private val cameraFocus: Pair<Double, Double>?,
    private val selectedOrderId: String?,
    private val pinCache: MutableMap<String, Bitmap>,
    private val selectedDriverId: String?,
    private val onDismiss: () -> Unit
) : (View) -> Unit {
    /**
     * Only the view changes between calls. The lists, ids and coordinates are fixed references for
     * this instance, so showing new data takes a new instance.
     */
    override fun invoke(view: View) {
        // Arguments follow updateMapView's parameter order, with the view appended last.
        updateMapView(
            annotationManagerRef,
            storeAnnotationRef,
            lastFocusRef,
            orders,
            annotationsByOrder,
            drivers,
            annotationsByDriver,
            selectionRef,
            storeLatitude,
            storeLongitude,
            cameraFocus,
            selectedOrderId,
            pinCache,
            selectedDriverId,
            onDismiss,
            view
        )
    }
}
