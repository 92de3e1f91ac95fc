package `is`.spatula.merchant.core.walkthrough

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Composition root for the guided walkthrough. Provides a single SharedPreferences-backed
 * [WalkthroughManager] to [content] through the `LocalWalkthroughManager` CompositionLocal.
 */
@Composable
fun WalkthroughProvider(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Using the application context keeps the manager from holding the Activity. Keying remember
    // on it gives one manager per application context.
    val manager = remember(context.applicationContext) { WalkthroughManager(context.applicationContext) }
    CompositionLocalProvider(LocalWalkthroughManager provides manager) {
        content()
    }
}
