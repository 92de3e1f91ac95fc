/*
 * Shows device pairing and, once pairing finishes, builds a store locale from the device auth's
 * locale, timezone and currency, publishes it to the activity's locale holder, applies it as the
 * app locale, then moves on to the PIN screen.
 */
package `is`.spatula.merchant

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.core.os.LocaleListCompat
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import `is`.spatula.merchant.core.locale.StoreLocale
import `is`.spatula.merchant.feature.pairing.DevicePairingScreen

internal class PairingDestination(
    private val activity: MainActivity,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        DevicePairingScreen(
            onPairingComplete = remember(activity, navController) {
                {
                    // Apply store locale after pairing (carries locale, timezone, and currency from API)
                    val storeLocale = StoreLocale.fromApi(
                        activity.deviceAuth.locale,
                        activity.deviceAuth.timezone,
                        activity.deviceAuth.currency,
                    )
                    activity.storeLocaleHolder.update(storeLocale)
                    val appLocales = LocaleListCompat.create(storeLocale.locale)
                    // Only calls setApplicationLocales when the list differs, so re-pairing with
                    // the same store locale leaves the app locale untouched.
                    if (appLocales != AppCompatDelegate.getApplicationLocales()) {
                        AppCompatDelegate.setApplicationLocales(appLocales)
                    }

                    // After pairing, go to PIN login
                    navController.navigate("pin") {
                        // Removing pairing from the back stack means Back from the PIN screen
                        // cannot return to pairing.
                        popUpTo("pairing") { inclusive = true }
                    }
                }
            },
        )
    }
}
