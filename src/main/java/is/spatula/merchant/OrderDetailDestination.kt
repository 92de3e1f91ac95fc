/*
 * Renders the order detail screen for a navigation entry, reading an openChat flag from its
 * arguments and wiring back navigation to pop the stack.
 */
package `is`.spatula.merchant

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import `is`.spatula.merchant.feature.orderdetail.OrderDetailScreen

internal class OrderDetailDestination(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // Null arguments fall back to false, so chat stays closed.
        val openChat = backStackEntry.arguments?.getBoolean("openChat") ?: false
        OrderDetailScreen(
            onBack = remember(navController) { { navController.popBackStack() } },
            openChat = openChat,
        )
    }
}
