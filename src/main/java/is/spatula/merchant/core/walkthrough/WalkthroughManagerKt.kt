@file:JvmName("WalkthroughManagerKt")

package `is`.spatula.merchant.core.walkthrough

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Compose entry point for the shared [WalkthroughManager]; fails when read outside
 * [WalkthroughProvider].
 */
val LocalWalkthroughManager: ProvidableCompositionLocal<WalkthroughManager> = staticCompositionLocalOf<WalkthroughManager> {
    // Reading this without a provider above it throws IllegalStateException instead of quietly
    // creating a second manager.
    error(
        "No WalkthroughManager provided — wrap the NavHost in WalkthroughProvider " +
            "in MainActivity.",
    )
}
