package `is`.spatula.merchant

import androidx.navigation.NavHostController

internal class AuthExpiredWatcher(
    private val activity: MainActivity,
    private val navController: NavHostController,
) {
    suspend fun watch() {
        activity.authEventBus.authExpired.collect {
            // Check current route — don't re-trigger if already on pairing
            val currentRoute = navController.currentBackStackEntry?.destination?.route
            // Returning here ends only this event's handling; collection keeps running for later
            // expiry events.
            if (currentRoute == "pairing") return@collect
            // Clear device auth and any active staff session, and stop inactivity tracker
            activity.deviceAuth.clearDeviceAuth()
            activity.staffPin.clearSession()
            activity.inactivityTracker.stop()
            // Navigate to pairing, clearing the entire back stack
            navController.navigate("pairing") {
                // Popping everything keeps Back from reaching screens that needed the cleared
                // auth.
                popUpTo(0) { inclusive = true }
            }
        }
    }
}
