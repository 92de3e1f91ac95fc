/*
 * Chooses what the main screen shows for the selected bottom tab. The orders tab goes straight to
 * OrdersScreen, fed from the current UiState, and gets neither the problem banners nor the content
 * lambda. Every other tab gets the banners stacked above the caller's content. Asking to show
 * insights only sets the shared showInsights flag to true, and the caller reacts to it.
 */
package `is`.spatula.merchant.feature.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import `is`.spatula.merchant.feature.orders.OrdersScreen
import `is`.spatula.merchant.feature.orders.PrepChoices

/**
 * Content shown for the selected bottom tab.
 */
@Composable
internal fun MainScreenTabContent(
    tab: BottomTab,
    ordersHeader: @Composable ColumnScope.() -> Unit,
    onOrderClick: (String) -> Unit,
    content: @Composable (BottomTab) -> Unit,
    problemBanners: @Composable ColumnScope.() -> Unit,
    uiState: State<MainViewModel.UiState>,
    showInsights: MutableState<Boolean>,
) {
    when (tab) {
        BottomTab.ORDERS -> {
            // getPrepPresets reads uiState.value each time it is called, so its presets and
            // default minutes come from the state current at that moment.
            OrdersScreen(
                onOrderClick = onOrderClick,
                header = ordersHeader,
                enabledServices = uiState.value.enabledServices,
                getPrepPresets = { t ->
                    PrepChoices(
                        presets = uiState.value.prepPresetsFor(t),
                        defaultMinutes = uiState.value.defaultPrepTimeFor(t),
                    )
                },
                todayStats = uiState.value.todayStats,
                onShowInsights = { showInsights.value = true },
            )
        }
        // Problem banners stack at the top of the content area. The
        // `Box(weight(1f))` below gives the tab content the remaining
        // space regardless of which banners are currently visible.
        else -> Column(Modifier.fillMaxSize()) {
            problemBanners()
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The tab is passed back, so one content lambda can draw every tab except orders.
                content(tab)
            }
        }
    }
}
