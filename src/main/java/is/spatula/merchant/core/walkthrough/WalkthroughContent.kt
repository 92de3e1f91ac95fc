package `is`.spatula.merchant.core.walkthrough

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Summarize
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.material.icons.filled.ViewModule
import `is`.spatula.merchant.R

/**
 * Every tour step, as string-resource IDs with an icon, grouped by screen.
 */
object WalkthroughContent {

    /** Orders screen steps. */
    val orders = listOf(
        WalkthroughStep(R.string.tour_orders_1_title, R.string.tour_orders_1_body, Icons.Default.ViewModule),
        WalkthroughStep(R.string.tour_orders_2_title, R.string.tour_orders_2_body, Icons.Default.TouchApp),
        WalkthroughStep(R.string.tour_orders_3_title, R.string.tour_orders_3_body, Icons.Default.Print),
        WalkthroughStep(R.string.tour_orders_4_title, R.string.tour_orders_4_body, Icons.AutoMirrored.Filled.ListAlt),
    )

    /** Order detail screen steps. */
    val orderDetail = listOf(
        WalkthroughStep(R.string.tour_detail_1_title, R.string.tour_detail_1_body, Icons.Default.Receipt),
        WalkthroughStep(R.string.tour_detail_2_title, R.string.tour_detail_2_body, Icons.Default.RestaurantMenu),
        WalkthroughStep(R.string.tour_detail_3_title, R.string.tour_detail_3_body, Icons.Default.Tune),
        WalkthroughStep(R.string.tour_detail_4_title, R.string.tour_detail_4_body, Icons.Default.CheckCircle),
    )

    /** Menu screen steps. */
    val menu = listOf(
        WalkthroughStep(R.string.tour_menu_1_title, R.string.tour_menu_1_body, Icons.Default.RestaurantMenu),
        WalkthroughStep(R.string.tour_menu_2_title, R.string.tour_menu_2_body, Icons.Default.PauseCircle),
        WalkthroughStep(R.string.tour_menu_3_title, R.string.tour_menu_3_body, Icons.Default.AutoAwesome),
    )

    /** Map screen steps. */
    val map = listOf(
        WalkthroughStep(R.string.tour_map_1_title, R.string.tour_map_1_body, Icons.Default.TwoWheeler),
        WalkthroughStep(R.string.tour_map_2_title, R.string.tour_map_2_body, Icons.Default.LocationOn),
    )

    /** Settings screen steps. */
    val settings = listOf(
        WalkthroughStep(R.string.tour_settings_1_title, R.string.tour_settings_1_body, Icons.Default.Storefront),
        WalkthroughStep(R.string.tour_settings_2_title, R.string.tour_settings_2_body, Icons.Default.AutoAwesome),
        WalkthroughStep(R.string.tour_settings_3_title, R.string.tour_settings_3_body, Icons.Default.Print),
        WalkthroughStep(R.string.tour_settings_4_title, R.string.tour_settings_4_body, Icons.Default.Summarize),
        WalkthroughStep(R.string.tour_settings_5_title, R.string.tour_settings_5_body, Icons.Default.Settings),
    )

    /** The steps for the [screen] key, or an empty list when the screen has no tour. */
    fun stepsForScreen(screen: String): List<WalkthroughStep> = when (screen) {
        "orders" -> orders
        "order_detail" -> orderDetail
        "menu" -> menu
        "map" -> map
        "settings" -> settings
        else -> emptyList()
    }
}
