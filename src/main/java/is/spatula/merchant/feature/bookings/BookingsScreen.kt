/*
 * Runs the bookings tab: it reads the view model's UiState, keeps this screen's own choices (view,
 * selected booking, open dialog), and picks a layout from the available width. On wide screens
 * BookingsMasterDetail shows the list with a detail or floor pane; on narrow screens
 * BookingsSinglePane shows one of schedule, detail or floor. Buttons that open a dialog only set
 * local state. The view model is called only when a dialog confirms, and the dialog closes at
 * once. FloorPane resolves the selected table from the floor plan or the table list, and FloorPlan
 * scales the plan's coordinates to the pane's width. A status message from the view model is shown
 * once as a snackbar and then cleared.
 */
package `is`.spatula.merchant.feature.bookings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import `is`.spatula.merchant.R
import `is`.spatula.merchant.core.network.models.BookingDto
import `is`.spatula.merchant.core.network.models.DiningTable
import `is`.spatula.merchant.core.network.models.FloorPlanLayout
import `is`.spatula.merchant.ui.components.BookingListSkeleton
import `is`.spatula.merchant.ui.components.BrandedSnackbarHost
import `is`.spatula.merchant.ui.components.FloorSkeleton
import `is`.spatula.merchant.ui.components.bounceClick
import `is`.spatula.merchant.ui.theme.BorderWidthAccent
import `is`.spatula.merchant.ui.theme.Breakpoints
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Sizes
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.accent
import `is`.spatula.merchant.ui.theme.border
import `is`.spatula.merchant.ui.theme.paneGround
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.textSecondary
import `is`.spatula.merchant.ui.theme.textTertiary

/**
 * The bookings tab. On a wide screen the schedule and the selected booking (or the floor) sit side
 * by side; on a narrow one the schedule and the floor take turns. Walk-ins, table assignment and
 * cancelling with a reason open dialogs; a failed action's message shows as a snackbar.
 */
@Composable
fun BookingsScreen(vm: BookingsViewModel = hiltViewModel()) {
    // Every new UiState recomposes the screen, and the selected booking is looked up again in it.
    val state by vm.uiState.collectAsState()
    // The view and the selected id use rememberSaveable, so they are restored when the activity is
    // recreated. The dialog states below use plain remember and are lost.
    var view by rememberSaveable { mutableStateOf(BookingsView.SCHEDULE) }
    // Only the id is kept. The booking shown comes from the latest list, so its detail updates
    // after a refresh and closes if the booking leaves the list.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    // Dialog state: a non-null booking opens its dialog and is the copy the dialog acts on.
    var walkIn by remember { mutableStateOf(false) }
    var assigning by remember { mutableStateOf<BookingDto?>(null) }
    var cancelling by remember { mutableStateOf<BookingDto?>(null) }
    val snackbar = remember { SnackbarHostState() }
    // The effect is keyed on the message, so each new message starts it again. showSnackbar
    // suspends until the snackbar goes away. Clearing afterwards lets the same text show again if
    // it comes back later.
    LaunchedEffect(state.statusMessage) {
        state.statusMessage?.let {
            snackbar.showSnackbar(it)
            vm.clearStatusMessage()
        }
    }

    // The Scaffold's padding is applied, so the content stays clear of the snackbar host area.
    Scaffold(snackbarHost = { BrandedSnackbarHost(snackbar) }, containerColor = paneGround) { padding ->
        BoxWithConstraints(Modifier.fillMaxSize().padding(padding)) {
            // Null when nothing is chosen or when the chosen id is no longer among the bookings.
            val selected = state.bookings.firstOrNull { it.id == selectedId }
            // At or above the two-column breakpoint both panes show; below it the narrow layout
            // takes turns.
            if (maxWidth >= Breakpoints.twoColumn) {
                // The seat, complete, refresh and table callbacks are built from vm; the assign,
                // cancel and walk-in callbacks only open dialogs.
                BookingsMasterDetail(
                    state = state,
                    selected = selected,
                    onSelect = { selectedId = it },
                    onSeat = MasterDetailSeat(vm),
                    onComplete = MasterDetailComplete(vm),
                    onRefresh = MasterDetailRefreshAction(vm),
                    onSelectTable = MasterDetailSelectTable(vm),
                    onAssign = { assigning = it },
                    onCancel = { cancelling = it },
                    onWalkIn = { walkIn = true },
                )
            } else {
                // The narrow layout shares selectedId with the wide one, so a selection made in
                // one layout is still there after a width change.
                BookingsSinglePane(
                    state = state,
                    view = view,
                    onView = { view = it },
                    selected = selected,
                    onSelect = { selectedId = it },
                    onSeat = ScreenSeat(vm),
                    onComplete = ScreenComplete(vm),
                    onRefresh = ScreenRefreshAction(vm),
                    onSelectTable = ScreenSelectTable(vm),
                    onAssign = { assigning = it },
                    onCancel = { cancelling = it },
                    onWalkIn = { walkIn = true },
                )
            }
        }
    }

    // The pre-chosen table is the one selected on the floor. That makes "walk-in here" on the
    // table bar start with that table picked.
    if (walkIn) {
        WalkInDialog(
            tables = state.tables,
            initialTableId = state.selectedTableId,
            onDismiss = { walkIn = false },
            onConfirm = { name, phone, partySize, tableId ->
                vm.createWalkIn(name, phone, partySize, tableId)
                walkIn = false
            },
        )
    }
    // Assigning passes the booking's id and the tapped table's id, then closes the dialog without
    // waiting for the outcome.
    assigning?.let { booking ->
        AssignTableDialog(
            booking = booking,
            tables = state.tables,
            onDismiss = { assigning = null },
            onAssign = { tableId ->
                vm.assignTable(booking.id, tableId)
                assigning = null
            },
        )
    }
    // The reason is trimmed, and blank becomes null. For example, "  " becomes "" and then null,
    // so no empty reason is sent.
    cancelling?.let { booking ->
        CancelBookingDialog(
            booking = booking,
            onDismiss = { cancelling = null },
            onConfirm = { reason ->
                vm.cancel(booking.id, reason.trim().ifEmpty { null })
                cancelling = null
            },
        )
    }
}

/** Wide layout: the schedule on the left; the selected booking, or else the floor, on the right. */
@Composable
private fun BookingsMasterDetail(
    state: BookingsViewModel.UiState,
    selected: BookingDto?,
    onSelect: (String?) -> Unit,
    onSeat: (String) -> Unit,
    onComplete: (String) -> Unit,
    onRefresh: () -> Unit,
    onSelectTable: (String?) -> Unit,
    onAssign: (BookingDto) -> Unit,
    onCancel: (BookingDto) -> Unit,
    onWalkIn: () -> Unit,
) {
    // The list column stays between the list-pane minimum and maximum widths; the right pane takes
    // the rest through its weight.
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.widthIn(min = Sizes.listPaneMin, max = Sizes.listPaneMax).fillMaxHeight()) {
            // A null view hides the Schedule/Floor toggle, since both panes are already visible;
            // onView is never called here.
            BookingsHeader(view = null, onView = {}, onWalkIn = onWalkIn, onRefresh = onRefresh)
            // The selected id is passed down so the matching card is drawn as selected.
            ScheduleList(state, selected?.id, onSelect, onRefresh)
        }
        Box(Modifier.weight(1f).fillMaxHeight().background(surfaceRaised)) {
            if (selected != null) {
                // The detail is busy only while the view model's actioningId is this booking's.
                // Closing clears the selection, and the floor comes back.
                BookingDetail(selected, state.actioningId == selected.id, onSeat, onComplete, onAssign, onCancel, onClose = { onSelect(null) })
            } else {
                FloorPane(state, onSelectTable, onWalkIn)
            }
        }
    }
}

/** Narrow layout: a Schedule / Floor toggle; a chosen booking replaces the schedule until closed. */
@Composable
private fun BookingsSinglePane(
    state: BookingsViewModel.UiState,
    view: BookingsView,
    onView: (BookingsView) -> Unit,
    selected: BookingDto?,
    onSelect: (String?) -> Unit,
    onSeat: (String) -> Unit,
    onComplete: (String) -> Unit,
    onRefresh: () -> Unit,
    onSelectTable: (String?) -> Unit,
    onAssign: (BookingDto) -> Unit,
    onCancel: (BookingDto) -> Unit,
    onWalkIn: () -> Unit,
) {
    // In the when, order matters. The Floor view wins even with a booking selected; the selection
    // is kept hidden, and switching back to Schedule shows that detail again.
    Column(Modifier.fillMaxSize()) {
        BookingsHeader(view = view, onView = onView, onWalkIn = onWalkIn, onRefresh = onRefresh)
        when {
            view == BookingsView.FLOOR -> FloorPane(state, onSelectTable, onWalkIn)
            selected != null ->
                BookingDetail(selected, state.actioningId == selected.id, onSeat, onComplete, onAssign, onCancel, onClose = { onSelect(null) })
            else -> ScheduleList(state, null, onSelect, onRefresh)
        }
    }
}

/** Title row with the view toggle (narrow layout only, [view] null hides it), walk-in and refresh. */
@Composable
private fun BookingsHeader(view: BookingsView?, onView: (BookingsView) -> Unit, onWalkIn: () -> Unit, onRefresh: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.sm)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.bookings_title),
                modifier = Modifier.weight(1f),
                fontSize = FontSize.heading,
                fontWeight = FontWeight.Bold,
                color = textPrimary,
            )
            Button(onClick = onWalkIn) { Text(stringResource(R.string.bookings_walk_in)) }
            IconButton(onClick = onRefresh) {
                Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.bookings_refresh))
            }
        }
        // The toggle row is drawn only when a view is given, which happens only in the narrow
        // layout.
        if (view != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                // One chip per BookingsView entry. SCHEDULE gets the schedule label and every
                // other entry the floor label.
                BookingsView.entries.forEach { option ->
                    FilterChip(
                        selected = view == option,
                        onClick = { onView(option) },
                        label = {
                            Text(stringResource(if (option == BookingsView.SCHEDULE) R.string.bookings_view_schedule else R.string.bookings_view_floor))
                        },
                    )
                }
            }
        }
    }
}

/** Today's bookings in time order; skeleton while the first load runs, retry when it failed. */
@Composable
private fun ScheduleList(
    state: BookingsViewModel.UiState,
    selectedId: String?,
    onSelect: (String) -> Unit,
    onRefresh: () -> Unit,
) {
    // The branches are tried in order. The skeleton and the error message appear only while the
    // list is empty. A refresh that is loading or failing with bookings already loaded keeps
    // showing the old list.
    when {
        state.isLoading && state.bookings.isEmpty() -> BookingListSkeleton()
        // The retry button calls the same refresh callback as the header.
        state.error != null && state.bookings.isEmpty() -> Message(state.error) {
            TextButton(onClick = onRefresh) { Text(stringResource(R.string.action_retry)) }
        }
        state.bookings.isEmpty() -> Message(stringResource(R.string.bookings_empty))
        else -> LazyColumn(
            contentPadding = PaddingValues(horizontal = Spacing.listGutter, vertical = Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(Spacing.orderCardGap),
        ) {
            // Each card is drawn by ScheduleListItemContent from its index in the bookings.
            items(
                count = state.bookings.size,
                key = ScheduleListKeyed({ (it as BookingDto).id }, state.bookings),
                contentType = ScheduleListContentType(ScheduleListDefaultKey, state.bookings),
            ) { index ->
                ScheduleListItemContent(state.bookings, selectedId, onSelect)(this, index)
            }
        }
    }
}

/**
 * Centred grey text with an optional action below it; the default action draws nothing.
 */
@Composable
private fun Message(text: String, action: @Composable () -> Unit = {}) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(Spacing.xxl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, color = textSecondary, fontSize = FontSize.label)
        action()
    }
}

/** One booking in full, with the actions its status allows (disabled while one is in flight). */
@Composable
private fun BookingDetail(
    booking: BookingDto,
    busy: Boolean,
    onSeat: (String) -> Unit,
    onComplete: (String) -> Unit,
    onAssign: (BookingDto) -> Unit,
    onCancel: (BookingDto) -> Unit,
    onClose: () -> Unit,
) {
    // Scroll comes before padding, so the padding scrolls with the content and a long detail stays
    // reachable.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = booking.customerName ?: stringResource(R.string.bookings_guest),
                modifier = Modifier.weight(1f),
                fontSize = FontSize.headline,
                fontWeight = FontWeight.Bold,
                color = textPrimary,
            )
            IconButton(onClick = onClose) {
                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.bookings_close))
            }
        }
        Pill(bookingStatusStyle(booking.status))
        // With an end time, both times go into the range string, for example 19:00 and 21:00.
        // Without one, the start time shows alone.
        Detail(booking.seatingEndTime?.let { stringResource(R.string.bookings_time_range, booking.bookingTime, it) } ?: booking.bookingTime)
        Detail(pluralStringResource(R.plurals.bookings_party_size, booking.partySize, booking.partySize))
        Detail(booking.tableName ?: stringResource(R.string.bookings_no_table))
        // Phone, reference, requests and cancellation reason each show a line only when the
        // booking has them.
        booking.customerPhone?.let { Detail(it) }
        booking.bookingRef?.let { Detail(it) }
        booking.specialRequests?.let { Detail(it) }
        booking.cancellationReason?.let { Detail(stringResource(R.string.bookings_cancelled_reason, it)) }
        // Only "pending" and "confirmed" count as open.
        val open = booking.status in setOf("pending", "confirmed")
        // Open bookings get Seat, Assign and Cancel; a seated one gets Complete and Assign.
        // Completed, cancelled, no-show or any other status gets no buttons. Every button is
        // disabled while this booking's action is in flight.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            if (open) {
                Button(onClick = { onSeat(booking.id) }, enabled = !busy) { Text(stringResource(R.string.bookings_seat)) }
            }
            if (booking.status == "seated") {
                Button(onClick = { onComplete(booking.id) }, enabled = !busy) { Text(stringResource(R.string.bookings_complete)) }
            }
            if (open || booking.status == "seated") {
                OutlinedButton(onClick = { onAssign(booking) }, enabled = !busy) { Text(stringResource(R.string.bookings_assign_table)) }
            }
            if (open) {
                TextButton(onClick = { onCancel(booking) }, enabled = !busy) { Text(stringResource(R.string.bookings_cancel)) }
            }
        }
    }
}

/**
 * One plain secondary line of the booking detail.
 */
@Composable
private fun Detail(text: String) {
    Text(text, fontSize = FontSize.label, color = textSecondary)
}

/** The floor: the default plan's layout, the selected table's bar, and every table as a tile. */
@Composable
private fun FloorPane(state: BookingsViewModel.UiState, onSelectTable: (String?) -> Unit, onWalkIn: () -> Unit) {
    // The early return replaces the whole pane, plan and grid alike, with the skeleton while the
    // floor loads.
    if (state.floorLoading) {
        FloorSkeleton()
        return
    }
    // With no floor, an empty default layout stands in, so the lookups below need no null checks.
    val layout = state.floor ?: FloorPlanLayout()
    // The tables as the plan places them; a table of another plan falls back to its row in foh/tables.
    val selected = state.selectedTableId?.let { id ->
        layout.positions.firstOrNull { it.tableId == id }?.let { TableRef(it.tableId, it.tableName, it.capacity, it.section, it.currentBookings) }
            ?: state.tables.firstOrNull { it.id == id }?.let { TableRef(it.id, it.name, it.capacity, null, emptyList()) }
    }
    Column(Modifier.fillMaxSize()) {
        // The guard makes sure FloorPlan's extent lists have at least one entry. max() throws on
        // an empty list.
        if (layout.positions.isNotEmpty()) FloorPlan(layout, state.tables, state.selectedTableId, onSelectTable)
        // The bar appears only when the selected id matches a plan position or a table; an id
        // found in neither shows nothing.
        selected?.let { SelectedTableBar(it, onWalkIn, onClose = { onSelectTable(null) }) }
        // An empty table list shows the message even when a plan was drawn above it.
        if (state.tables.isEmpty()) {
            Message(stringResource(R.string.bookings_floor_empty))
        } else {
            // Adaptive columns fit as many 112dp-minimum columns as the width allows, at least
            // one. Spare width is shared among them.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(112.dp),
                contentPadding = PaddingValues(Spacing.md),
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                // Items are given by index; the key comes from each table's id.
                items(
                    count = state.tables.size,
                    key = TablesGridKeyed({ (it as DiningTable).id }, state.tables),
                    contentType = TablesGridContentType(TablesGridDefaultKey, state.tables),
                ) { index ->
                    val table = state.tables[index]
                    // The tile whose id equals the selected table id gets the accent border; its
                    // click handler is built from onSelectTable and the table.
                    TableTile(table, table.id == state.selectedTableId, onClick = TablesGridTableClick(onSelectTable, table))
                }
            }
        }
    }
}

/** The plan drawn to scale (shrunk to the pane's width): fixtures in grey, tables coloured by occupancy. */
@Composable
private fun FloorPlan(layout: FloorPlanLayout, tables: List<DiningTable>, selectedTableId: String?, onSelectTable: (String?) -> Unit) {
    // Extents are the furthest right and bottom edges over tables and fixtures, hidden tables
    // included. For example, a wall at x 0 with width 500 and a table at x 300 with width 80 give
    // 500.
    val extentX = (layout.positions.map { it.floorX + it.floorWidth } + layout.objects.map { it.floorX + it.floorWidth }).max()
    val extentY = (layout.positions.map { it.floorY + it.floorHeight } + layout.objects.map { it.floorY + it.floorHeight }).max()
    BoxWithConstraints(Modifier.fillMaxWidth().padding(Spacing.md)) {
        // The scale fits the plan to the pane's width but never enlarges it. A 400dp pane with
        // extent 500 gives 0.8; with extent 300, 1.33 is capped to 1.
        val scale = (maxWidth.value / extentX.toFloat()).coerceAtMost(1f)
        // Plan units are drawn as dp times the scale. An extentY of 250 at scale 0.8 gives a
        // 200dp-tall plan.
        Box(Modifier.fillMaxWidth().height((extentY * scale).dp).clip(Radius.tileShape).background(surfaceInset)) {
            // Fixtures are drawn first, so the tables that follow in the same Box draw on top of
            // them.
            layout.objects.forEach { o ->
                Box(
                    Modifier
                        .offset((o.floorX * scale).dp, (o.floorY * scale).dp)
                        .size((o.floorWidth * scale).dp, (o.floorHeight * scale).dp)
                        .background(border, Radius.tagShape),
                    contentAlignment = Alignment.Center,
                ) { o.label?.let { Text(it, fontSize = FontSize.micro, color = textTertiary) } }
            }
            // Only visible positions are drawn, though hidden ones still count toward the extent
            // above.
            layout.positions.filter { it.isVisible }.forEach { p ->
                val style = tableStatusStyle(tables.firstOrNull { it.id == p.tableId }?.status)
                // A floor shape of "round" draws a circle; every other shape draws the tile's
                // rounded rectangle.
                val shape = if (p.floorShape == "round") CircleShape else Radius.tileShape
                // Offset and size are both scaled by the same factor, so positions keep their
                // proportions. Tapping selects this table; it never clears the selection.
                Box(
                    Modifier
                        .offset((p.floorX * scale).dp, (p.floorY * scale).dp)
                        .size((p.floorWidth * scale).dp, (p.floorHeight * scale).dp)
                        .clip(shape)
                        .background(style.bg)
                        .then(if (p.tableId == selectedTableId) Modifier.border(BorderWidthAccent, accent, shape) else Modifier)
                        .bounceClick { onSelectTable(p.tableId) },
                    contentAlignment = Alignment.Center,
                ) { Text(p.tableName, fontSize = FontSize.caption, fontWeight = FontWeight.Bold, color = style.fg) }
            }
        }
    }
}

/** The selected table: name, seats, section and who is booked there, with a walk-in for it. */
@Composable
private fun SelectedTableBar(table: TableRef, onWalkIn: () -> Unit, onClose: () -> Unit) {
    // The first padding makes an outer margin around the coloured card; the second pads its
    // content.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.md).background(surfaceRaised, Radius.cardShape).padding(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            // listOfNotNull drops a missing section. For example, a table with no section reads as
            // its name and seat count only.
            Text(
                text = listOfNotNull(table.name, pluralStringResource(R.plurals.bookings_seats, table.capacity, table.capacity), table.section)
                    .joinToString(" · "),
                fontWeight = FontWeight.SemiBold,
                color = textPrimary,
            )
            // One line per booking at the table. A missing guest name leaves just the time.
            table.bookings.forEach { b ->
                Text("${b.bookingTime} ${b.customerName.orEmpty()}", fontSize = FontSize.caption, color = textSecondary)
            }
        }
        // This opens the same walk-in dialog, which starts with the selected table, this one,
        // chosen.
        TextButton(onClick = onWalkIn) { Text(stringResource(R.string.bookings_walk_in_here)) }
        IconButton(onClick = onClose) {
            Icon(Icons.Default.Close, contentDescription = stringResource(R.string.bookings_close))
        }
    }
}

/**
 * A grid tile with the table's name, seat count and occupancy pill, and an accent border when it
 * is selected.
 */
@Composable
private fun TableTile(table: DiningTable, selected: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clip(Radius.cardShape)
            .background(surfaceRaised)
            .then(if (selected) Modifier.border(BorderWidthAccent, accent, Radius.cardShape) else Modifier)
            .bounceClick(onClick = onClick)
            .padding(Spacing.md),
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        Text(table.name, fontSize = FontSize.emphasis, fontWeight = FontWeight.Bold, color = textPrimary)
        Text(pluralStringResource(R.plurals.bookings_seats, table.capacity, table.capacity), fontSize = FontSize.caption, color = textSecondary)
        Pill(tableStatusStyle(table.status))
    }
}

/** A walk-in: name, optional phone, party size and, optionally, the table they sit at. */
@Composable
private fun WalkInDialog(
    tables: List<DiningTable>,
    initialTableId: String?,
    onDismiss: () -> Unit,
    onConfirm: (name: String, phone: String, partySize: Int, tableId: String?) -> Unit,
) {
    // Plain remember: the fields reset each time the dialog opens, since it leaves composition
    // when it closes.
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var party by remember { mutableStateOf("2") }
    var tableId by remember { mutableStateOf(initialTableId) }
    // The text can hold only digits, so parsing fails only on "" or a number past Int range, and
    // both give 0. Add stays disabled until the name isn't blank and the party is at least 1. For
    // example, "" gives 0 and keeps Add disabled, while "4" enables it.
    val partySize = party.toIntOrNull() ?: 0
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.bookings_walk_in_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                OutlinedTextField(name, { name = it }, label = { Text(stringResource(R.string.bookings_walk_in_name)) }, singleLine = true)
                OutlinedTextField(
                    phone, { phone = it }, label = { Text(stringResource(R.string.bookings_walk_in_phone)) }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
                // Non-digits are dropped as typed, so a pasted "4 people" becomes "4".
                OutlinedTextField(
                    party, { party = it.filter(Char::isDigit) }, label = { Text(stringResource(R.string.bookings_walk_in_party)) },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                // The chips form a single choice: "no table" or exactly one table.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    FilterChip(tableId == null, { tableId = null }, label = { Text(stringResource(R.string.bookings_no_table)) })
                    tables.forEach { t ->
                        FilterChip(tableId == t.id, { tableId = t.id }, label = { Text(t.name) })
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = { onConfirm(name.trim(), phone.trim(), partySize, tableId) }, enabled = name.isNotBlank() && partySize >= 1) {
                Text(stringResource(R.string.bookings_walk_in_add))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}

/** Picks the table a booking moves to; tapping one assigns it. */
@Composable
private fun AssignTableDialog(booking: BookingDto, tables: List<DiningTable>, onDismiss: () -> Unit, onAssign: (String) -> Unit) {
    // There is no confirm button. Tapping a table assigns it right away, even the chip of the
    // booking's current table.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.bookings_assign_title, booking.customerName ?: stringResource(R.string.bookings_guest))) },
        text = {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                tables.forEach { t ->
                    FilterChip(t.id == booking.tableId, { onAssign(t.id) }, label = { Text(t.name) })
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}

/** Confirms a cancellation, with an optional reason kept on the booking. */
@Composable
private fun CancelBookingDialog(booking: BookingDto, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // The reason is passed raw; the screen trims it, and a blank one becomes null.
    var reason by remember { mutableStateOf("") }
    // Confirm is always enabled, since the reason is optional. Dismissing keeps the booking
    // unchanged.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.bookings_cancel_title, booking.customerName ?: stringResource(R.string.bookings_guest))) },
        text = {
            OutlinedTextField(reason, { reason = it }, label = { Text(stringResource(R.string.bookings_cancel_reason)) })
        },
        confirmButton = { Button(onClick = { onConfirm(reason) }) { Text(stringResource(R.string.bookings_cancel)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.bookings_keep)) } },
    )
}
