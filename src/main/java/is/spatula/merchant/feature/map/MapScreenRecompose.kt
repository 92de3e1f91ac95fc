/*
 * Captures one call's arguments so Compose can run the map composable again. invoke passes every
 * stored value, followed by the Composer and int that the runtime supplies, on to recomposeMap.
 */
package `is`.spatula.merchant.feature.map

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/** Restarts the map composable with the arguments it was first called with. */
class MapScreenRecompose(
    private final val orders: List<*>,
    private final val drivers: List<*>,
    private final val storeLatitude: Double,
    private final val storeLongitude: Double,
    private final val selectedOrderId: String?,
    private final val selectedDriverId: String?,
    private final val cameraFocus: Pair<*, *>?,
    private final val onDismiss: () -> Unit,
    private final val onOrderSelected: Function1<*, *>,
    private final val onClearSelection: () -> Unit,
    private final val modifier: Modifier,
    private final val changed: Int,
    private final val changed1: Int,
    private final val defaults: Int
) : (Composer, Int) -> Unit {
    /**
     * changed, changed1 and defaults are forwarded exactly as they were captured. Only p1 and p2
     * come fresh from each invocation, so only the composer and its int reflect the current call.
     */
    override fun invoke(p1: Composer, p2: Int) {
        return recomposeMap(
            this.orders,
            this.drivers,
            this.storeLatitude,
            this.storeLongitude,
            this.selectedOrderId,
            this.selectedDriverId,
            this.cameraFocus,
            this.onDismiss,
            this.onOrderSelected,
            this.onClearSelection,
            this.modifier,
            this.changed,
            this.changed1,
            this.defaults,
            p1,
            p2
        )
    }
}
