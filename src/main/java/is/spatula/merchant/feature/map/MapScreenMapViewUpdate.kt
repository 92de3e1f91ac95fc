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
    private final val annotationManagerRef: MutableState<PointAnnotationManager?>,
    private final val storeAnnotationRef: MutableState<PointAnnotationManager?>,
    private final val lastFocusRef: MutableState<Pair<Double, Double>?>,
    private final val orders: List<ActiveDeliveryDto>,
    private val annotationsByOrder: MutableMap<String, PointAnnotation>,
    private final val drivers: List<PosDriverDto>,
    private final val annotationsByDriver: MutableMap<String, PointAnnotation>,
    private final val selectionRef: MutableState<String?>,
    private final val storeLatitude: Double,
    private final val storeLongitude: Double,
    private final val cameraFocus: Pair<Double, Double>?,
    private final val selectedOrderId: String?,
    private final val pinCache: MutableMap<String, Bitmap>,
    private final val selectedDriverId: String?,
    private final val onDismiss: () -> Unit
) : (View) -> Unit {
    /**
     * Ids, lists and camera focus are fixed at construction, so new values need a new instance.
     * The MutableState refs and maps are held by reference, so their contents are read when this
     * runs.
     */
    override fun invoke(view: View) {
        return updateMapView(
            this.annotationManagerRef,
            this.storeAnnotationRef,
            this.lastFocusRef,
            this.orders,
            this.annotationsByOrder,
            this.drivers,
            this.annotationsByDriver,
            this.selectionRef,
            this.storeLatitude,
            this.storeLongitude,
            this.cameraFocus,
            this.selectedOrderId,
            this.pinCache,
            this.selectedDriverId,
            this.onDismiss,
            view
        )
    }
}
