/*
 * Builds the activity's whole screen: a NavHost over the pairing, pin, main and order detail
 * routes, followed by overlays composed after it so they draw on top. The drawer reads three
 * MutableState values owned by the caller, so any code holding those states can open it by writing
 * an order id. The current back stack route, observed as state, decides whether the takeover
 * overlay appears, and it recomposes on every navigation.
 */
package `is`.spatula.merchant

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.navArgument

import `is`.spatula.merchant.feature.main.MainViewModel
import `is`.spatula.merchant.feature.orderdetail.OrderDetailDrawer
import `is`.spatula.merchant.feature.takeover.OrderTakeoverHost
import `is`.spatula.merchant.ui.components.BrandSplash

/**
 * Content of [MainActivity]: the nav graph plus the order detail drawer,
 * brand splash and order takeover overlays drawn on top of it.
 */
@Composable
internal fun MainNavHostContent(
    navController: NavHostController,
    startDestination: String,
    activity: MainActivity,
    openOrder: (orderId: String, openChat: Boolean) -> Unit,
    mainViewModel: MainViewModel,
    isPortrait: Boolean,
    playBrandIntro: Boolean,
    openOrderWith: (orderId: String, openChat: Boolean, uberReadyAt: Long) -> Unit,
    drawerOrderId: MutableState<String?>,
    drawerOpenChat: MutableState<Boolean>,
    drawerUberReadyAt: MutableState<Long>,
) {
    // Default transitions fade in over 280 ms and out over 220 ms; only the order detail route
    // overrides them with slides.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        enterTransition = { fadeIn(tween(280)) },
        exitTransition = { fadeOut(tween(220)) },
        popEnterTransition = { fadeIn(tween(280)) },
        popExitTransition = { fadeOut(tween(220)) },
    ) {
        composable("pairing") { PairingRoute(activity, navController, it) }
        composable("pin") {
            PinRoute(
                activity = activity,
                navController = navController,
                onPinReady = {
                    navController.navigate("main") {
                        // Inclusive popUpTo drops the pin entry from the back stack, so pressing
                        // back on main does not return to the pin screen.
                        popUpTo("pin") { inclusive = true }
                    }
                },
            )
        }
        composable("main") {
            OrdersRoute(
                onOpenOrder = openOrder,
                viewModel = mainViewModel,
                activity = activity,
                navController = navController,
                entry = it,
            )
        }
        // Query arguments are optional: navigating to "orders/42" gives openChat false and
        // uberReadyAt 0L from the defaults. The screen slides in toward the left over 300 ms and
        // slides out toward the right when popped.
        composable(
            route = "orders/{orderId}?openChat={openChat}&uberReadyAt={uberReadyAt}",
            arguments = listOf(
                navArgument("orderId") { type = NavType.StringType },
                navArgument("openChat") { type = NavType.BoolType; defaultValue = false },
                navArgument("uberReadyAt") { type = NavType.LongType; defaultValue = 0L },
            ),
            enterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(300)) },
            exitTransition = { fadeOut(tween(200)) },
            popEnterTransition = { fadeIn(tween(200)) },
            popExitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(300)) },
        ) { OrderDetailRoute(navController = navController, entry = it) }
    }

    // Order detail drawer: only gets an order id in portrait. Dismissing it
    // clears the hoisted drawer order id.
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    // Only the takeover overlay reads this flag; the drawer below is gated by orientation instead.
    val overlayHiddenByGateRoute = currentRoute == "pin" || currentRoute == "pairing"
    // In landscape the drawer receives null, but drawerOrderId itself keeps its value, so the same
    // order reappears if the device returns to portrait.
    OrderDetailDrawer(
        orderId = if (isPortrait) drawerOrderId.value else null,
        openChat = drawerOpenChat.value,
        uberReadyAt = drawerUberReadyAt.value,
        onDismiss = { drawerOrderId.value = null },
    )

    // Brand splash, shown when the brand intro is requested and the feature flag
    // enables it; saved across configuration changes once dismissed.
    var showBrandSplash by rememberSaveable {
        // The initializer runs only when no saved value exists, so the feature flag is read once;
        // later flag changes neither show nor hide the splash.
        mutableStateOf(
            playBrandIntro && activity.featureFlags.current.value.merchantDocketSplashEnabled,
        )
    }
    if (showBrandSplash) {
        BrandSplash(onFinished = { showBrandSplash = false })
    }

    // Order takeover overlay, kept off the pin and pairing gate routes.
    if (currentRoute != null && !overlayHiddenByGateRoute) {
        OrderTakeoverHost(
            viewModel = mainViewModel,
            onOrderClick = { orderId -> openOrder(orderId, false) },
            onAcceptAt = { orderId, uberReadyAt ->
                openOrderWith(orderId, true, uberReadyAt)
            },
        )
    }
}
