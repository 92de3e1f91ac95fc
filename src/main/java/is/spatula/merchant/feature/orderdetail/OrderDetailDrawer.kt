package `is`.spatula.merchant.feature.orderdetail

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import `is`.spatula.merchant.navigation.NavRoutes
import `is`.spatula.merchant.ui.theme.Elevation
import `is`.spatula.merchant.ui.theme.Radius
import `is`.spatula.merchant.ui.theme.paneGround

/**
 * Used as both the inner start destination and the popUpTo anchor, so the two must stay the same
 * string.
 */
private const val DRAWER_EMPTY_ROUTE = "drawer_empty"

/**
 * Slide-over drawer that hosts [OrderDetailScreen] in an inner [NavHost]
 * overlaid on top of the existing pane.
 *
 * Each order is shown as its own back stack entry of the inner [NavHost],
 * so switching to a different order (or the same one with `openChat=true`)
 * navigates to a fresh destination.
 *
 * Layout:
 *   - A dimmed scrim covers the whole screen; tapping it dismisses the
 *     drawer, the same as the system back button.
 *   - The drawer pane is right-aligned and fills the full height. On wide
 *     viewports (≥600dp) it takes 62% of the width, leaving the scrim
 *     visible on the left; on narrow viewports it is full-screen.
 *
 * Slide: 300ms tween in from the right, 260ms back out. Scrim fades in
 * over 220ms and back out over 200ms.
 *
 * Clip: on wide viewports the Surface gets
 * `RoundedCornerShape(topStart = sheet, bottomStart = sheet)`; on narrow
 * viewports it stays full-bleed.
 *
 * BackHandler: enabled while [orderId] is non-null so the system-back
 * gesture dismisses the drawer instead of popping the underlying nav stack.
 *
 * [uberReadyAt] is the ready time of a pending courier confirmation in epoch milliseconds
 * (negative: ready now, 0: none), handed to the view model as the route's `uberReadyAt`.
 */
@Composable
fun OrderDetailDrawer(
    orderId: String?,
    openChat: Boolean,
    uberReadyAt: Long = 0L,
    onDismiss: () -> Unit,
) {
    // This single flag drives the scrim, the slide, and both back handlers.
    val visible = orderId != null

    BackHandler(enabled = visible) { onDismiss() }

    // Scrim (whole screen). Tap-to-dismiss + visual dim of everything
    // behind the drawer. The drawer Surface sits on top and absorbs taps
    // that land inside its bounds, so only the uncovered strip triggers
    // dismiss.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(animationSpec = tween(220)),
        exit = fadeOut(animationSpec = tween(200)),
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.4f))
                .pointerInput(Unit) {
                    detectTapGestures(onTap = { onDismiss() })
                },
        )
    }

    // Slide-over surface fills the far-right pane.
    AnimatedVisibility(
        visible = visible,
        enter = slideInHorizontally(animationSpec = tween(300)) { fullWidth -> fullWidth },
        exit = slideOutHorizontally(animationSpec = tween(260)) { fullWidth -> fullWidth },
    ) {
        // Right-align the pane and size it as a fraction of the available
        // width: full screen on narrow phones, 62% on wide viewports.
        BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
            // 600dp is the wide breakpoint. At 800dp the drawer is 0.62 × 800 = 496dp, leaving a
            // 304dp scrim strip on the left.
            val isWide = maxWidth >= 600.dp
            val drawerFraction = if (isWide) 0.62f else 1f
            Surface(
                modifier = Modifier
                    .fillMaxWidth(drawerFraction)
                    .fillMaxHeight()
                    // Wide viewports: round the leading-edge corners; the
                    // right-hand corners stay square against the window
                    // edge. Narrow viewports keep the full-bleed surface.
                    .then(
                        if (isWide) {
                            Modifier.clip(
                                RoundedCornerShape(
                                    topStart = Radius.sheet,
                                    bottomStart = Radius.sheet,
                                ),
                            )
                        } else {
                            Modifier
                        },
                    ),
                color = paneGround,
                shadowElevation = Elevation.sheet,
            ) {
                // The controller lives inside the AnimatedVisibility content, so it is discarded
                // once the exit animation ends and each reopen starts again from the empty route.
                val drawerNav = rememberNavController()

                // Push the order's destination whenever orderId, openChat or
                // uberReadyAt changes. popUpTo the empty route keeps only
                // one order entry on the drawer's back stack.
                LaunchedEffect(orderId, openChat, uberReadyAt) {
                    // orderId turns null while the pane is still sliding out; skipping navigation
                    // then keeps the last order on screen until the slide finishes.
                    if (orderId != null) {
                        drawerNav.navigate(NavRoutes.orderDetail(orderId, openChat, uberReadyAt)) {
                            // An identical route string reuses the top entry rather than pushing a
                            // duplicate.
                            launchSingleTop = true
                            // Non-inclusive, so the empty start route stays as the root and the
                            // stack is always [empty, one order]. A new order or changed arguments
                            // replaces the previous entry instead of stacking on it.
                            popUpTo(DRAWER_EMPTY_ROUTE) { inclusive = false }
                        }
                    }
                }

                NavHost(
                    navController = drawerNav,
                    startDestination = DRAWER_EMPTY_ROUTE,
                ) {
                    // Placeholder start route: rendering nothing while the
                    // LaunchedEffect catches up. There is no order ID at first
                    // composition, so an empty route avoids needing nullable
                    // route-param handling inside the composable below.
                    composable(DRAWER_EMPTY_ROUTE) { }

                    // Navigation only resolves if the string from NavRoutes.orderDetail matches
                    // this pattern, including the query keys.
                    composable(
                        route = "orders/{orderId}?openChat={openChat}&uberReadyAt={uberReadyAt}",
                        arguments = listOf(
                            navArgument("orderId") { type = NavType.StringType },
                            navArgument("openChat") {
                                type = NavType.BoolType
                                // Applies when the query key is absent from the navigated route.
                                defaultValue = false
                            },
                            navArgument("uberReadyAt") {
                                type = NavType.LongType
                                // A value of 0 is the same as the drawer's default for
                                // uberReadyAt.
                                defaultValue = 0L
                            },
                        ),
                    ) { backStackEntry ->
                        val openChat = backStackEntry.arguments?.getBoolean("openChat") ?: false
                        // In-screen back dismisses the whole drawer instead of popping to the
                        // empty route, which would leave a blank pane open.
                        OrderDetailScreen(
                            onBack = onDismiss,
                            openChat = openChat,
                        )
                    }
                }

                // Back handler inside the pane as well, so a system back
                // while the drawer is visible dismisses the whole drawer.
                BackHandler(enabled = visible) {
                    onDismiss()
                }
            }
        }
    }
}
