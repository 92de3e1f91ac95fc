package `is`.spatula.merchant

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

/**
 * On an inactivity timeout, ends the staff session and returns to the PIN
 * screen with the back stack cleared.
 */
internal suspend fun MainActivity.expireSession(navController: NavHostController, isTimedOut: State<Boolean>) {
    if (!isTimedOut.value) return
    // The session is cleared before acknowledging the timeout, so no staff session outlives it.
    staffPin.clearSession()
    inactivityTracker.acknowledgeTimeout()
    navController.navigate("pin") {
        // Popping to 0 inclusive empties the back stack, so Back cannot return to staff screens.
        popUpTo(0) { inclusive = true }
    }
}
