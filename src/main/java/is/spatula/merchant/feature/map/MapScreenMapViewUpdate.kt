package `is`.spatula.merchant.feature.map

import android.view.View
import androidx.compose.runtime.MutableState

/** Refreshes the map view with the current orders, drivers and selection. */
class MapScreenMapViewUpdate(
    private final val annotationManagerRef: MutableState<*>,
    private final val storeAnnotationRef: MutableState<*>,
    private final val lastFocusRef: MutableState<*>,
    private final val orders: List<*>,
    private val annotationsByOrder: Map<*, *>,
    private final val drivers: List<*>,
    private final val annotationsByDriver: Map<*, *>,
    private final val selectionRef: MutableState<*>,
    private final val storeLatitude: Double,
    private final val storeLongitude: Double,
    private final val cameraFocus: Pair<*, *>?,
    private final val selectedOrderId: String?,
    private final val pinCache: Map<*, *>,
    private final val selectedDriverId: String?,
    private final val onDismiss: () -> Unit
) : (View) -> Unit {
    /**
     * Ids, lists and camera focus are fixed at construction, so new values need a new instance.
     * The MutableState refs and maps are held by reference, so their contents are read when this
     * runs.
     */
    override fun invoke(p1: View) {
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
            p1
        )
    }
}
