/*
 * Builds the main destination's content: two order-opening callbacks passed to MainScreen, plus a
 * slot that picks the body for the selected bottom tab. Order opening goes through the injected
 * openOrder, with the Boolean set to true only for the gate variant. The settings callbacks clear
 * state on the activity and then replace the whole back stack with the pin or pairing route.
 */
package `is`.spatula.merchant

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import `is`.spatula.merchant.feature.bookings.BookingsScreen
import `is`.spatula.merchant.feature.main.BottomTab
import `is`.spatula.merchant.feature.main.MainScreen
import `is`.spatula.merchant.feature.main.MainViewModel
import `is`.spatula.merchant.feature.map.MapScreen
import `is`.spatula.merchant.feature.menu.MenuScreen
import `is`.spatula.merchant.feature.settings.SettingsScreen

internal class MainNavContent(
    private val openOrder: (String, Boolean) -> Unit,
    private val mainViewModel: MainViewModel,
    private val activity: MainActivity,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onOpenOrder: (String) -> Unit = { id -> openOrder(id, false) }
        val onOpenGateOrder: (String) -> Unit = { id -> openOrder(id, true) }
        MainScreen(
            onOpenOrder = onOpenOrder,
            onOpenGateOrder = onOpenGateOrder,
            viewModel = mainViewModel,
        ) { tab ->
            when (tab) {
                // The slot emits nothing for this tab.
                BottomTab.ORDERS -> { /* No extra content for this tab */ }
                BottomTab.BOOKINGS -> BookingsScreen()
                BottomTab.MENU -> MenuScreen()
                BottomTab.MAP -> MapScreen()
                // Sign-out keeps the device pairing and clears only the staff session, while
                // unpairing also clears device auth and so routes to pairing.
                BottomTab.SETTINGS -> SettingsScreen(
                    onSignOut = {
                        activity.staffPin.clearSession()
                        activity.inactivityTracker.stop()
                        navController.navigate("pin") {
                            // popUpTo(0) inclusive empties the back stack, so Back cannot return
                            // to signed-in screens.
                            popUpTo(0) { inclusive = true }
                        }
                    },
                    onUnpair = {
                        activity.deviceAuth.clearDeviceAuth()
                        activity.staffPin.clearSession()
                        activity.inactivityTracker.stop()
                        navController.navigate("pairing") {
                            popUpTo(0) { inclusive = true }
                        }
                    },
                )
            }
        }
    }
}
