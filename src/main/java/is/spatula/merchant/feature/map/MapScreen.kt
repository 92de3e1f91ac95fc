package `is`.spatula.merchant.feature.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.Style
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createPointAnnotationManager
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.ActiveDeliveryDto
import `is`.spatula.merchant.core.network.models.PosDriverDto
import `is`.spatula.merchant.ui.components.MapSkeleton
import `is`.spatula.merchant.ui.components.StatusBadge
import `is`.spatula.merchant.ui.components.bounceClick
import `is`.spatula.merchant.ui.components.parseIsoOrNull
import `is`.spatula.merchant.ui.theme.BorderWidthAccent
import `is`.spatula.merchant.ui.theme.BorderWidthHairline
import `is`.spatula.merchant.ui.theme.Elevation
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.accent
import `is`.spatula.merchant.ui.theme.accentSoft
import `is`.spatula.merchant.ui.theme.border
import `is`.spatula.merchant.ui.theme.error
import `is`.spatula.merchant.ui.theme.info
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.success
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import `is`.spatula.merchant.ui.theme.textTertiary
import `is`.spatula.merchant.ui.theme.warning
import java.time.Instant

/** Zoom for the store overview, and closer in when the camera follows a delivery. */
private const val STORE_ZOOM = 13.0
private const val FOCUS_ZOOM = 15.0

/** The chips over the map: every delivery first, then one per status the active list holds. */
private val filterChips = listOf(
    FilterChipDef(R.string.map_filter_all, null, null),
    FilterChipDef(R.string.status_confirmed, "confirmed", info),
    FilterChipDef(R.string.status_preparing, "preparing", warning),
    FilterChipDef(R.string.status_ready, "ready", success),
    FilterChipDef(R.string.status_delivering, "delivering", accent),
)

/**
 * The delivery map tab: pins for the store, active deliveries and drivers, status chips floating
 * over the map, and a bottom sheet listing the deliveries the chips let through. Choosing a
 * delivery (in the sheet or on its pin) selects its pin and its driver's and flies the camera there.
 */
@Composable
fun MapScreen(vm: MapViewModel = hiltViewModel()) {
    val uiState = vm.uiState.collectAsState()
    val filteredDeliveries = vm.filteredDeliveries.collectAsState()
    val statusCounts by vm.statusCounts.collectAsState()
    val selectedOrderId = remember { mutableStateOf<String?>(null) }
    val selectedDriverId = remember { mutableStateOf<String?>(null) }
    val flyToTarget = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val state = uiState.value
    val onSelectOrder = remember {
        { delivery: ActiveDeliveryDto ->
            selectedOrderId.value = delivery.orderId
            selectedDriverId.value = delivery.assignedDriverId
            // A delivery without coordinates is still selected, but the map target stays as it
            // was.
            if (delivery.lat != null && delivery.lng != null) {
                // The pair holds longitude first, then latitude.
                flyToTarget.value = Pair(delivery.lng, delivery.lat)
            }
        }
    }

    BottomSheetScaffold(
        sheetPeekHeight = 220.dp,
        sheetContent = {
            // totalActive and mappedCount use every delivery, while the list shows only the filtered ones.
            SheetContent(
                deliveries = filteredDeliveries.value,
                drivers = state.drivers,
                totalActive = state.deliveries.size,
                // Deliveries that have coordinates and can be placed on the map.
                mappedCount = state.deliveries.count { it.lat != null && it.lng != null },
                selectedOrderId = selectedOrderId.value,
                onSelectOrder = onSelectOrder,
                statusFilter = state.filterStatus,
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            val storeLat = state.storeLat
            val storeLng = state.storeLng
            when {
                state.isLoading -> MapSkeleton()
                state.error != null && state.deliveries.isEmpty() -> MapError(state.error, onRetry = MapViewModelRefresh(vm))
                storeLat != null && storeLng != null -> DeliveryMap(
                    orders = filteredDeliveries.value,
                    drivers = state.drivers,
                    storeLatitude = storeLat,
                    storeLongitude = storeLng,
                    selectedOrderId = selectedOrderId.value,
                    selectedDriverId = selectedDriverId.value,
                    cameraFocus = flyToTarget.value,
                    onDismiss = { clearSelection(selectedOrderId, selectedDriverId, null) },
                    onOrderSelected = { id -> state.deliveries.firstOrNull { it.orderId == id }?.let(onSelectOrder) },
                    onClearSelection = { clearSelection(selectedOrderId, selectedDriverId, flyToTarget) },
                    modifier = Modifier.fillMaxSize(),
                )
                else -> Box(Modifier.fillMaxSize().background(surfaceInset))
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FloatingFilterChips(
                    activeFilter = state.filterStatus,
                    totalCount = state.deliveries.size,
                    statusCounts = statusCounts,
                    onFilterSelected = MapViewModelSetFilter(vm),
                    modifier = Modifier.weight(1f),
                )
                val refreshLabel = stringResource(R.string.map_refresh)
                IconButton(
                    onClick = MapViewModelRefresh(vm),
                    enabled = !state.isRefreshing,
                    modifier = Modifier
                        .shadow(Elevation.card, CircleShape)
                        .background(surfaceRaised, CircleShape)
                        .semantics { contentDescription = refreshLabel },
                ) {
                    if (state.isRefreshing) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(20.dp))
                    }
                }
            }
        }
    }
}

/** Drops the selected delivery and driver; with [flyToTarget] the camera goes back to the store too. */
private fun clearSelection(
    selectedOrderId: MutableState<String?>,
    selectedDriverId: MutableState<String?>,
    flyToTarget: MutableState<Pair<Double, Double>?>?,
) {
    selectedOrderId.value = null
    selectedDriverId.value = null
    flyToTarget?.value = null
}

/** Shown in place of the map when the first load failed: the message and a retry. */
@Composable
private fun MapError(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(surfaceInset).padding(Spacing.xxl),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = textSecondary, fontSize = FontSize.label)
        Spacer(Modifier.size(Spacing.lg))
        Button(onClick = onRetry, colors = ButtonDefaults.buttonColors(containerColor = accent)) {
            // The icon has no content description because the text beside it already names the
            // action. Both are white, with Spacing.sm between them.
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.White,
            )
            Spacer(Modifier.width(Spacing.sm))
            Text(
                text = stringResource(R.string.map_retry),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * One chip per [filterChips] entry, each with its active state and count badge. Tapping a chip
 * passes its status key (null for "all") to [onFilterSelected].
 */
@Composable
private fun FloatingFilterChips(
    activeFilter: String?,
    totalCount: Int,
    statusCounts: Map<String, Int>,
    onFilterSelected: (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        contentPadding = PaddingValues(vertical = Spacing.xs),
    ) {
        // Each chip is drawn by FloatingFilterChipItem from its index in filterChips.
        items(filterChips.size, key = { filterChips[it].labelRes }) { index ->
            FloatingFilterChipItem(filterChips, activeFilter, totalCount, statusCounts, onFilterSelected)(this, index)
        }
    }
}

/**
 * The sheet's list: a count line, the (filtered) deliveries, then the drivers. [totalActive] and
 * [mappedCount] count every delivery, whatever the filter.
 */
@Composable
internal fun SheetContent(
    deliveries: List<ActiveDeliveryDto>,
    drivers: List<PosDriverDto>,
    totalActive: Int,
    mappedCount: Int,
    selectedOrderId: String?,
    onSelectOrder: (ActiveDeliveryDto) -> Unit,
    statusFilter: String?,
) {
    LazyColumn(
        modifier = Modifier.fillMaxWidth().heightIn(max = 560.dp),
        contentPadding = PaddingValues(horizontal = Spacing.lg, vertical = Spacing.sm),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        item(key = "summary") {
            Text(
                text = stringResource(R.string.map_sheet_summary, totalActive, mappedCount),
                fontSize = FontSize.emphasis,
                fontWeight = FontWeight.SemiBold,
                color = textPrimary,
            )
        }
        if (deliveries.isEmpty()) {
            item(key = "empty") {
                Text(
                    text = stringResource(if (statusFilter == null) R.string.map_no_deliveries else R.string.map_no_filtered_deliveries),
                    color = textSecondary,
                    fontSize = FontSize.body,
                )
            }
        }
        // Each card is drawn by ActiveDeliveryItem from its index in deliveries.
        items(
            count = deliveries.size,
            key = ItemKey({ "order-${it.orderId}" }, deliveries),
            contentType = ItemContentType(NullContentType, deliveries),
        ) { index ->
            ActiveDeliveryItem(deliveries, selectedOrderId, onSelectOrder).invoke(this, index)
        }
        if (drivers.isNotEmpty()) {
            item(key = "drivers") {
                Text(
                    text = stringResource(R.string.map_drivers),
                    modifier = Modifier.padding(top = Spacing.sm),
                    fontSize = FontSize.label,
                    fontWeight = FontWeight.SemiBold,
                    color = textSecondary,
                )
            }
            items(
                count = drivers.size,
                key = ItemKey({ "driver-${it.id}" }, drivers),
                contentType = ItemContentType(NullContentType, drivers),
            ) { index ->
                PosDriverItem(drivers).invoke(this, index)
            }
        }
    }
}

/** One delivery as a row: number, customer, address and driver, with its status pill. */
@Composable
internal fun CompactDeliveryCard(delivery: ActiveDeliveryDto, isSelected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.cardShape)
            .background(if (isSelected) accentSoft else surfaceRaised)
            .border(if (isSelected) BorderWidthAccent else BorderWidthHairline, if (isSelected) accent else border, Radius.cardShape)
            .bounceClick(onClick = onClick)
            .padding(Spacing.cardPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Spacing.xxs)) {
            Text(
                text = listOfNotNull(stringResource(R.string.map_order_number, delivery.orderNumber), delivery.customerName)
                    .joinToString(" · "),
                fontSize = FontSize.label,
                fontWeight = FontWeight.SemiBold,
                color = textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            delivery.deliveryAddress?.address?.let {
                Text(it, fontSize = FontSize.caption, color = textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Text(
                text = delivery.driverName?.let { stringResource(R.string.order_card_driver, it) }
                    ?: stringResource(R.string.map_no_driver),
                fontSize = FontSize.caption,
                color = textTertiary,
            )
        }
        StatusBadge(delivery.status)
    }
}

/** One driver as a row: name, vehicle, what they are doing and the order they carry. */
@Composable
internal fun CompactDriverCard(driver: PosDriverDto) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.cardShape)
            .background(surfaceRaised)
            .padding(Spacing.cardPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        Column(Modifier.weight(1f)) {
            Text(driver.name, fontSize = FontSize.label, fontWeight = FontWeight.SemiBold, color = textPrimary)
            val vehicle = listOfNotNull(driver.vehicleType, driver.vehiclePlate).joinToString(" · ")
            if (vehicle.isNotEmpty()) Text(vehicle, fontSize = FontSize.caption, color = textSecondary)
        }
        Text(
            text = driver.activeOrder?.let { stringResource(R.string.map_order_number, it.orderNumber) }
                ?: stringResource(driverStatusLabel(driver.driverStatus)),
            fontSize = FontSize.caption,
            fontWeight = FontWeight.Medium,
            color = if (driver.driverStatus == "offline") textTertiary else textPrimary,
        )
    }
}

private fun driverStatusLabel(status: String): Int = when (status) {
    "assigned" -> R.string.map_driver_assigned
    "delivering" -> R.string.map_driver_delivering
    "offline" -> R.string.map_driver_offline
    else -> R.string.map_driver_idle
}

/**
 * The map itself (Mapbox MapView): the store's pin, one pin per delivery and driver with a
 * location, and over it a card for the selected delivery and driver with a close button.
 */
@Composable
private fun DeliveryMap(
    orders: List<ActiveDeliveryDto>,
    drivers: List<PosDriverDto>,
    storeLatitude: Double,
    storeLongitude: Double,
    selectedOrderId: String?,
    selectedDriverId: String?,
    cameraFocus: Pair<Double, Double>?,
    onDismiss: () -> Unit,
    onOrderSelected: (String) -> Unit,
    onClearSelection: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val mapViewRef = remember { mutableStateOf<MapView?>(null) }
    val annotationManagerRef = remember { mutableStateOf<PointAnnotationManager?>(null) }
    val storeAnnotationRef = remember { mutableStateOf<PointAnnotationManager?>(null) }
    val lastFocusRef = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val selectionRef = remember { mutableStateOf<String?>(null) }
    val annotationsByOrder = remember { mutableMapOf<String, PointAnnotation>() }
    val annotationsByDriver = remember { mutableMapOf<String, PointAnnotation>() }
    val pinCache = remember { mutableMapOf<String, Bitmap>() }
    // The pin listener is registered once, so it reads the newest callback through this.
    val currentOnOrderSelected by rememberUpdatedState(onOrderSelected)

    Box(modifier) {
        AndroidView(
            factory = { context ->
                MapView(context).also { mapView ->
                    mapViewRef.value = mapView
                    mapView.mapboxMap.loadStyle(
                        Style.MAPBOX_STREETS,
                        MapScreenStyleLoadedListener(
                            mapView, storeAnnotationRef, context, annotationManagerRef, storeLatitude, storeLongitude,
                        ) {
                            annotationManagerRef.value?.addClickListener { tapped ->
                                val orderId = annotationsByOrder.entries.firstOrNull { it.value.id == tapped.id }?.key
                                orderId?.let { currentOnOrderSelected(it) }
                                orderId != null
                            }
                        },
                    )
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = MapScreenMapViewUpdate(
                annotationManagerRef, storeAnnotationRef, lastFocusRef, orders, annotationsByOrder, drivers,
                annotationsByDriver, selectionRef, storeLatitude, storeLongitude, cameraFocus, selectedOrderId,
                pinCache, selectedDriverId, onDismiss,
            ),
        )
        val order = orders.firstOrNull { it.orderId == selectedOrderId }
        val driver = drivers.firstOrNull { it.id == selectedDriverId }
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(Spacing.md),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            order?.let { SelectionCard(onClearSelection) { CompactDeliveryCard(it, isSelected = true, onClick = {}) } }
            driver?.let { SelectionCard(onClearSelection) { CompactDriverCard(it) } }
        }
    }
    DisposableEffect(Unit) {
        MapScreenDeliveryMapOnDispose(
            annotationsByOrder, annotationsByDriver, pinCache, annotationManagerRef, storeAnnotationRef, mapViewRef,
        )
    }
}

/** A card floating over the map with an icon-only close button. */
@Composable
private fun SelectionCard(onClose: () -> Unit, content: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().shadow(Elevation.raised, Radius.cardShape).background(surfaceRaised, Radius.cardShape),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f)) { content() }
        IconButton(onClick = onClose) {
            Icon(Icons.Default.Close, contentDescription = stringResource(R.string.map_card_close), modifier = Modifier.size(20.dp), tint = textTertiary)
        }
    }
}

/**
 * Once the style is in: the store's pin on a manager of its own (so syncing the other pins never
 * touches it), the manager for delivery and driver pins, and the camera over the store.
 */
internal fun onMapStyleLoaded(
    mapView: MapView,
    storeAnnotationRef: MutableState<PointAnnotationManager?>,
    context: android.content.Context,
    annotationManagerRef: MutableState<PointAnnotationManager?>,
    storeLatitude: Double,
    storeLongitude: Double,
    onMapReady: (MapboxMap) -> Unit,
    @Suppress("UNUSED_PARAMETER") style: Style,
) {
    val store = Point.fromLngLat(storeLongitude, storeLatitude)
    val pins = mutableMapOf<String, Bitmap>()
    storeAnnotationRef.value = mapView.annotations.createPointAnnotationManager().also {
        it.create(PointAnnotationOptions().withPoint(store).withIconImage(pin(pins, context.resources.displayMetrics.density, primary, true)))
    }
    annotationManagerRef.value = mapView.annotations.createPointAnnotationManager()
    mapView.mapboxMap.setCamera(CameraOptions.Builder().center(store).zoom(STORE_ZOOM).build())
    onMapReady(mapView.mapboxMap)
}

/**
 * Brings the pins in line with the lists (one per delivery and driver with a location, moved and
 * re-iconed in place, removed when gone; the selected ones drawn larger), flies the camera to a new
 * [cameraFocus] (back over the store when it clears), and reports [onDismiss] once the selected
 * delivery has left the list. Does nothing until the style has loaded.
 */
internal fun updateMapView(
    annotationManagerRef: MutableState<PointAnnotationManager?>,
    @Suppress("UNUSED_PARAMETER") storeAnnotationRef: MutableState<PointAnnotationManager?>,
    lastFocusRef: MutableState<Pair<Double, Double>?>,
    orders: List<ActiveDeliveryDto>,
    annotationsByOrder: MutableMap<String, PointAnnotation>,
    drivers: List<PosDriverDto>,
    annotationsByDriver: MutableMap<String, PointAnnotation>,
    selectionRef: MutableState<String?>,
    storeLatitude: Double,
    storeLongitude: Double,
    cameraFocus: Pair<Double, Double>?,
    selectedOrderId: String?,
    pinCache: MutableMap<String, Bitmap>,
    selectedDriverId: String?,
    onDismiss: () -> Unit,
    view: View,
) {
    val manager = annotationManagerRef.value ?: return
    val density = view.resources.displayMetrics.density
    val now = Instant.now()
    syncPins(manager, annotationsByOrder, orders.mapNotNull { o ->
        if (o.lat == null || o.lng == null) return@mapNotNull null
        o.orderId to (Point.fromLngLat(o.lng, o.lat) to pin(pinCache, density, o.displayStatus(now).color, o.orderId == selectedOrderId))
    }.toMap())
    syncPins(manager, annotationsByDriver, drivers.mapNotNull { d ->
        val at = d.location ?: return@mapNotNull null
        d.id to (Point.fromLngLat(at.lng, at.lat) to pin(pinCache, density, accent, d.id == selectedDriverId))
    }.toMap())
    if (cameraFocus != lastFocusRef.value) {
        lastFocusRef.value = cameraFocus
        val (lng, lat) = cameraFocus ?: Pair(storeLongitude, storeLatitude)
        (view as MapView).mapboxMap.flyTo(
            CameraOptions.Builder().center(Point.fromLngLat(lng, lat)).zoom(if (cameraFocus != null) FOCUS_ZOOM else STORE_ZOOM).build(),
        )
    }
    // Reported once per selection: the ref remembers which vanished selection was already dismissed.
    if (selectedOrderId != null && orders.none { it.orderId == selectedOrderId } && selectionRef.value != selectedOrderId) {
        selectionRef.value = selectedOrderId
        onDismiss()
    } else if (selectedOrderId == null || orders.any { it.orderId == selectedOrderId }) {
        selectionRef.value = null
    }
}

/** Deletes, adds, moves and re-icons [manager]'s pins so [shown] holds exactly [pins] (key to point and icon). */
private fun syncPins(
    manager: PointAnnotationManager,
    shown: MutableMap<String, PointAnnotation>,
    pins: Map<String, Pair<Point, Bitmap>>,
) {
    (shown.keys - pins.keys).forEach { key -> shown.remove(key)?.let(manager::delete) }
    pins.forEach { (key, pin) ->
        val (point, icon) = pin
        val existing = shown[key]
        if (existing == null) {
            shown[key] = manager.create(PointAnnotationOptions().withPoint(point).withIconImage(icon))
        } else if (existing.point != point || existing.iconImageBitmap !== icon) {
            existing.point = point
            existing.iconImageBitmap = icon
            manager.update(existing)
        }
    }
}

/** A round pin in [color] on a white ring; a selected pin is drawn larger. Cached per look. */
private fun pin(pinCache: MutableMap<String, Bitmap>, density: Float, color: Color, selected: Boolean): Bitmap =
    pinCache.getOrPut("${color.toArgb()}-$selected") {
        val size = ((if (selected) 30 else 20) * density).toInt()
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { bitmap ->
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            val r = size / 2f
            paint.color = android.graphics.Color.WHITE
            canvas.drawCircle(r, r, r, paint)
            paint.color = color.toArgb()
            canvas.drawCircle(r, r, r - 3 * density, paint)
        }
    }

/** How a delivery's pin reads: on its way once picked up, late once its ready time has passed. */
private fun ActiveDeliveryDto.displayStatus(now: Instant): DeliveryDisplayStatus = when {
    pickedUp || status == "delivering" -> DeliveryDisplayStatus.IN_TRANSIT
    parseIsoOrNull(estimatedReadyAt)?.isBefore(now) == true -> DeliveryDisplayStatus.LATE
    assignedDriverId != null -> DeliveryDisplayStatus.ASSIGNED
    else -> DeliveryDisplayStatus.WAITING
}

private val DeliveryDisplayStatus.color: Color
    get() = when (this) {
        DeliveryDisplayStatus.WAITING -> warning
        DeliveryDisplayStatus.ASSIGNED -> info
        DeliveryDisplayStatus.IN_TRANSIT -> success
        DeliveryDisplayStatus.LATE -> error
    }
