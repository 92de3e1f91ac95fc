/*
 * Draws the merchant orders list as a Compose screen driven by OrdersViewModel. The screen
 * collects the view model's UI state and kitchen mode, derives tab counts, sections and the
 * selection and filter flags on each recomposition, and sends every user action back to view model
 * methods. Above the list it stacks optional notices, the day's stats, the tab row, search and
 * filters, and stage chips on the ACTIVE tab. The list area then shows one of four views:
 * skeleton, error, empty state or sectioned cards. One-off messages from the view model are shown
 * in a snackbar that overlays the bottom of the screen.
 */
package `is`.spatula.merchant.feature.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `is`.spatula.merchant.R
import `is`.spatula.merchant.ui.theme.FontSize
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.Spacing
import `is`.spatula.merchant.ui.theme.surfaceInset
import `is`.spatula.merchant.ui.theme.textSecondary
import `is`.spatula.merchant.ui.theme.textTertiary
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.pluralStringResource
import androidx.hilt.navigation.compose.hiltViewModel
import `is`.spatula.merchant.core.network.models.TodayStatsDto
import `is`.spatula.merchant.ui.components.BrandedSnackbarHost
import `is`.spatula.merchant.ui.components.LottieEmptyState
import `is`.spatula.merchant.ui.components.OrderCard
import `is`.spatula.merchant.ui.components.OrderListSkeleton
import `is`.spatula.merchant.ui.components.OrderSearchAndFilters
import `is`.spatula.merchant.ui.components.TodayStatsStrip
import `is`.spatula.merchant.ui.components.UpcomingScheduledStrip
import `is`.spatula.merchant.ui.theme.paneGround
import `is`.spatula.merchant.ui.theme.primary
import `is`.spatula.merchant.ui.theme.surfaceRaised
import `is`.spatula.merchant.ui.theme.textPrimary
import `is`.spatula.merchant.ui.theme.warningLight

// Centered pill hint shown as a list item on the DONE tab.
private val doneWindowHint: @Composable LazyItemScope.() -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clip comes before background so the inset colour fills only the pill shape, and padding
        // comes after both so the text sits inside the pill.
        Text(
            stringResource(R.string.orders_done_window_hint),
            modifier = Modifier
                .clip(Radius.pillShape)
                .background(surfaceInset)
                .padding(horizontal = Spacing.md, vertical = Spacing.xs + Spacing.xxs),
            color = textSecondary,
            fontSize = FontSize.tag,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp,
        )
    }
}

private val searchPlaceholder: @Composable () -> Unit = {
    Text(
        stringResource(R.string.orders_search_detailed_hint),
        color = textTertiary,
        fontSize = FontSize.body,
    )
}

/**
 * Returns the label as a lambda instead of drawing it, and the caller invokes it inside the
 * outlined button's content slot; ButtonContent centres the text there in a row.
 */
@Composable
internal fun clearFiltersButtonContent(): @Composable () -> Unit = {
    ButtonContent {
        Text(stringResource(R.string.orders_filter_clear), fontWeight = FontWeight.SemiBold)
    }
}

/**
 * A RowScope lambda passed straight in as a Button's content, so the icon and the label share the
 * button's row; the icon has no content description because the label beside it carries the
 * meaning.
 */
private val retryButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.Refresh,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = Color.White,
    )
    Spacer(Modifier.width(Spacing.sm))
    Text(stringResource(R.string.orders_retry), color = Color.White, fontWeight = FontWeight.SemiBold)
}

/** Lays a button's label out in one centred row. */
@Composable
internal fun ButtonContent(content: @Composable RowScope.() -> Unit) {
    // Centring both ways keeps the label in the middle of whatever width the enclosing button
    // gives it.
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

private val OrderTab.labelRes: Int
    get() = when (this) {
        // The when is exhaustive, so adding an OrderTab entry will not compile until it gets a
        // label here.
        OrderTab.ACTIVE -> R.string.orders_tab_active
        OrderTab.SCHEDULED -> R.string.orders_tab_scheduled
        OrderTab.DONE -> R.string.orders_tab_done
    }

private val OrderSection.labelRes: Int
    get() = when (this) {
        // Exhaustive like the tab labels, so a new OrderSection must be given a string before the
        // code compiles.
        OrderSection.NEEDS_ACTION -> R.string.orders_section_needs_action
        OrderSection.IN_KITCHEN -> R.string.orders_section_in_kitchen
        OrderSection.READY -> R.string.orders_section_ready
    }

/**
 * The orders list: tabs with counts, search and filters, and the order cards with their status
 * moves, undo and reprints. [header] is the store header the phone layout puts on top;
 * [getPrepPresets] gives the prep time an accept from a card sends for an order type.
 */
@Composable
fun OrdersScreen(
    onOrderClick: (String) -> Unit,
    header: @Composable ColumnScope.() -> Unit,
    enabledServices: Set<String> = ServiceFilterOrder.toSet(),
    getPrepPresets: (String) -> PrepChoices = { PrepChoices.FALLBACK },
    todayStats: TodayStatsDto? = null,
    onShowInsights: () -> Unit = {},
    viewModel: OrdersViewModel = hiltViewModel(),
) {
    // Collecting as state makes the screen recompose each time the view model emits a new UI
    // state.
    val state by viewModel.uiState.collectAsState()
    val kitchenMode by viewModel.kitchenMode.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    OrdersUndoEvents(viewModel, snackbarHostState)
    // showSnackbar suspends until the current snackbar is dismissed, so messages arriving in a
    // burst are shown one after another. The effect restarts if the view model or the host
    // changes.
    LaunchedEffect(viewModel, snackbarHostState) { viewModel.messages.collect { snackbarHostState.showSnackbar(it) } }
    // A service switched off in settings drops its filter.
    LaunchedEffect(enabledServices, state.orderTypeFilter) {
        // For example, if the current filter is listed in ServiceFilterOrder but missing from
        // enabledServices, it is cleared to null. A filter that is not in ServiceFilterOrder is
        // left as it is.
        val filter = state.orderTypeFilter
        if (filter in ServiceFilterOrder && filter !in enabledServices) viewModel.setOrderTypeFilter(null)
    }
    // The tab row reads this with getValue, which throws if a tab is missing, so the result must
    // hold every OrderTab entry.
    val counts = TabCounts()(state, viewModel.promoteMinutes)
    // Each element is a pair of an optional section and its rows; a null section means the rows
    // are drawn without a header.
    val sections = viewModel.sections(state)
    val selecting = state.selectedOrderIds.isNotEmpty()
    // A query made only of whitespace counts as unfiltered, so it does not change the empty-state
    // text or show the clear button.
    val filtered = state.searchQuery.isNotBlank() || state.orderTypeFilter != null || state.stageFilter != null

    // A Box wraps the column so that the snackbar host can be laid over the bottom of the screen.
    Box(Modifier.fillMaxSize().background(paneGround)) {
        Column(Modifier.fillMaxSize()) {
            header()
            if (!state.isOnline) {
                OrdersNotice(stringResource(R.string.orders_offline)) {
                    Button(
                        onClick = viewModel::refresh,
                        colors = ButtonDefaults.buttonColors(containerColor = primary),
                        content = retryButtonContent,
                    )
                }
            }
            // The offline-arrival notice stays until it is dismissed, independent of whether the
            // device is back online.
            if (state.arrivedWhileOffline > 0) {
                val count = state.arrivedWhileOffline
                // The count is passed twice: once to pick the plural form and once as the format
                // argument.
                OrdersNotice(pluralStringResource(R.plurals.orders_arrived_while_offline, count, count)) {
                    TextButton(onClick = viewModel::dismissArrivedWhileOffline) { Text(stringResource(R.string.orders_dismiss)) }
                }
            }
            // The stats strip appears only when the caller supplies today's stats; the average
            // ticket time comes from the view model, not from the stats object.
            if (todayStats != null) {
                TodayStatsStrip(
                    ordersCount = todayStats.count,
                    revenueCents = todayStats.revenueCents,
                    activeCount = todayStats.active,
                    pacePerHour = todayStats.lastHourCount,
                    avgTicketMinutes = viewModel.averagePrepMinutes(state),
                    onClick = onShowInsights,
                    modifier = Modifier.padding(horizontal = Spacing.listGutter, vertical = Spacing.sm),
                )
            }
            // The selected index is the tab's ordinal, which matches the tab positions because the
            // row below adds tabs in OrderTab.entries order.
            TabRow(selectedTabIndex = state.activeTab.ordinal, containerColor = surfaceRaised, contentColor = primary) {
                OrderTab.entries.forEach { tab ->
                    Tab(
                        selected = tab == state.activeTab,
                        onClick = { viewModel.setActiveTab(tab) },
                        text = { Text(stringResource(R.string.orders_tab_count, stringResource(tab.labelRes), counts.getValue(tab))) },
                    )
                }
            }
            OrderSearchAndFilters(
                searchQuery = state.searchQuery,
                onSearchQueryChange = viewModel::setSearchQuery,
                activeFilter = state.orderTypeFilter,
                onFilterSelected = viewModel::setOrderTypeFilter,
            )
            // Stage chips and the scheduled strip appear only on the ACTIVE tab. The "all" chip is
            // selected exactly when no stage filter is set.
            if (state.activeTab == OrderTab.ACTIVE) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = Spacing.listGutter),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                ) {
                    FilterChip(
                        selected = state.stageFilter == null,
                        onClick = { viewModel.setStageFilter(null) },
                        label = { Text(stringResource(R.string.orders_stage_all)) },
                    )
                    OrderSection.entries.forEach { section ->
                        FilterChip(
                            selected = state.stageFilter == section,
                            onClick = { viewModel.setStageFilter(section) },
                            label = { Text(stringResource(section.labelRes)) },
                        )
                    }
                }
                UpcomingScheduledStrip(orders = state.orders, onOrderClick = onOrderClick)
            }
            // While any order is selected, a bar offers cancelling the selection or reprinting
            // every selected order.
            if (selecting) {
                val count = state.selectedOrderIds.size
                OrdersNotice(pluralStringResource(R.plurals.orders_selected, count, count)) {
                    TextButton(onClick = viewModel::exitSelectionMode) { Text(stringResource(R.string.orders_selection_cancel)) }
                    Button(onClick = viewModel::bulkReprint) { Text(stringResource(R.string.orders_reprint_selected)) }
                }
            }
            // weight(1f) gives the list area all the height left after the header, notices and
            // filters.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Branches are tried in order. The skeleton and the error view appear only when
                // there are no orders, so already loaded orders stay visible during a reload or
                // after a failed refresh. If loading is true and error is set with orders empty,
                // the skeleton wins.
                when {
                    state.isLoading && state.orders.isEmpty() -> OrderListSkeleton(Modifier.fillMaxSize())
                    state.error != null && state.orders.isEmpty() -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(stringResource(R.string.orders_load_failed), color = textPrimary)
                        Spacer(Modifier.size(Spacing.md))
                        Button(
                            onClick = viewModel::refresh,
                            colors = ButtonDefaults.buttonColors(containerColor = primary),
                            content = retryButtonContent,
                        )
                    }
                    sections.isEmpty() -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        LottieEmptyState(
                            lottieAssetName = "orders_empty.json",
                            title = stringResource(R.string.orders_empty_title),
                            subtitle = stringResource(if (filtered) R.string.orders_empty_filtered else R.string.orders_empty_subtitle),
                        )
                        // The clear button resets the query, the order type and the stage, which
                        // are exactly the three conditions behind filtered.
                        if (filtered) {
                            val clear = clearFiltersButtonContent()
                            OutlinedButton(onClick = {
                                viewModel.setSearchQuery("")
                                viewModel.setOrderTypeFilter(null)
                                viewModel.setStageFilter(null)
                            }) { clear() }
                        }
                    }
                    else -> LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(Spacing.listGutter),
                        verticalArrangement = Arrangement.spacedBy(Spacing.orderCardGap),
                    ) {
                        // The DONE hint goes first in the list and is left out while a search is
                        // running.
                        if (state.activeTab == OrderTab.DONE && state.searchQuery.isBlank()) item(content = doneWindowHint)
                        sections.forEach { (section, rows) ->
                            if (section != null) {
                                // Section headers are keyed by their enum value and cards by order
                                // id, which keeps item identity stable as rows move between
                                // sections.
                                item(key = section) {
                                    Text(
                                        stringResource(section.labelRes),
                                        color = textSecondary,
                                        fontSize = FontSize.caption,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                            }
                            // In selection mode, tapping a card toggles its selection instead of
                            // opening the order. A prep time is sent only when the new status is
                            // "confirmed": an accept passes the preset's defaultMinutes for the
                            // order's canonical service key, while any other move passes null.
                            items(rows, key = { it.id }) { order ->
                                OrderCard(
                                    order = order,
                                    onCardClick = { if (selecting) viewModel.toggleSelection(order.id) else onOrderClick(order.id) },
                                    onStatusChange = { id, next ->
                                        val prep = getPrepPresets(canonicalServiceKey(order.orderType)).defaultMinutes
                                        viewModel.changeStatus(id, next, prep.takeIf { next == "confirmed" })
                                    },
                                    isUpdating = order.id in state.updatingOrderIds,
                                    onReprint = { viewModel.reprint(order) },
                                    isReprinting = order.id in state.reprintingOrderIds,
                                    selectionMode = selecting,
                                    isSelected = order.id in state.selectedOrderIds,
                                    // A long press starts selection for a bulk reprint.
                                    onStatusTap = { viewModel.toggleSelection(order.id) },
                                    kitchenMode = kitchenMode,
                                )
                            }
                        }
                    }
                }
            }
        }
        // Drawn after the column inside the Box, so the snackbar sits above the list at the bottom
        // centre.
        BrandedSnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(Spacing.lg))
    }
}

/** A strip above the list with a message and its actions. */
@Composable
private fun OrdersNotice(message: String, actions: @Composable RowScope.() -> Unit) {
    // Gives a message and its buttons one warning-coloured strip, and is shared by the offline,
    // arrived-while-offline and selection bars.
    Row(
        Modifier.fillMaxWidth().background(warningLight).padding(horizontal = Spacing.lg, vertical = Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        // weight(1f) lets the message take the free width and wrap, which keeps the actions pushed
        // to the end of the row.
        Text(message, Modifier.weight(1f), color = textPrimary, fontSize = FontSize.body)
        actions()
    }
}
