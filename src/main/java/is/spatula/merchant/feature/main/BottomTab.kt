/*
 * Declares the fixed set of bottom tabs. Each entry bundles a route string, a label string
 * resource, a filled icon for the selected state and an outlined icon for the unselected state, so
 * one value carries everything needed to draw and identify a tab.
 */
package `is`.spatula.merchant.feature.main

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeliveryDining
import androidx.compose.material.icons.filled.EventSeat
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.DeliveryDining as OutlinedDeliveryDining
import androidx.compose.material.icons.outlined.EventSeat as OutlinedEventSeat
import androidx.compose.material.icons.outlined.Receipt as OutlinedReceipt
import androidx.compose.material.icons.outlined.Restaurant as OutlinedRestaurant
import androidx.compose.material.icons.outlined.Settings as OutlinedSettings
import androidx.compose.ui.graphics.vector.ImageVector

import `is`.spatula.merchant.R

/**
 * Entry order sets each ordinal and the order of entries(), so anything iterating the tabs sees
 * ORDERS first and SETTINGS last; reordering these lines reorders that result.
 */
enum class BottomTab(
    val route: String,
    @StringRes val labelRes: Int,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
) {
    ORDERS("orders", R.string.tab_orders, Icons.Filled.Receipt, Icons.Outlined.OutlinedReceipt),
    BOOKINGS("bookings", R.string.tab_bookings, Icons.Filled.EventSeat, Icons.Outlined.OutlinedEventSeat),
    MENU("menu", R.string.tab_menu, Icons.Filled.Restaurant, Icons.Outlined.OutlinedRestaurant),
    MAP("map", R.string.tab_map, Icons.Filled.DeliveryDining, Icons.Outlined.OutlinedDeliveryDining),
    SETTINGS("settings", R.string.tab_settings, Icons.Filled.Settings, Icons.Outlined.OutlinedSettings),
}
