package `is`.spatula.merchant.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import `is`.spatula.merchant.core.walkthrough.LocalWalkthroughManager
import `is`.spatula.merchant.core.walkthrough.WalkthroughContent

/**
 * Drop this inside any screen you want to walk through.
 *
 * It:
 * 1. Asks the manager to auto-start the screen's walkthrough whenever
 *    [screen] enters composition or changes.
 * 2. Renders [WalkthroughDialog] with that screen's steps, marked active
 *    when the manager's current screen is [screen].
 */
@Composable
fun WalkthroughHost(screen: String) {
    val manager = LocalWalkthroughManager.current

    // Keyed on screen, so auto-start runs again when screen changes, and the coroutine is
    // cancelled when this host leaves composition.
    LaunchedEffect(screen) { manager.maybeAutoStart(screen) }

    val currentScreen by manager.currentScreen.collectAsStateWithLifecycle()
    val step by manager.currentStep.collectAsStateWithLifecycle()
    // Every host observes the same manager, so only the host whose screen matches gets an active
    // dialog.
    val active = currentScreen == screen

    val steps = WalkthroughContent.stepsForScreen(screen)

    // Keyed on manager, so the bound references stay the same across recompositions unless the
    // manager changes.
    val onNext = remember(manager) { manager::next }
    val onSkip = remember(manager) { manager::skip }

    WalkthroughDialog(
        visible = active,
        steps = steps,
        step = step,
        onNext = onNext,
        onSkip = onSkip,
    )
}
