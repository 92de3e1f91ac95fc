package `is`.spatula.merchant.core.walkthrough

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives the first-show walkthrough / guided tour, shared across screens via
 * [LocalWalkthroughManager].
 *
 * Per-screen "seen" flags are stored individually in SharedPreferences under
 * `tour_seen_$screenName`.
 *
 * Callers never touch the storage directly — they read [currentScreen] / [currentStep] (both as
 * [StateFlow]) and drive the tour through [maybeAutoStart] / [startManual] / [next] / [skip].
 */
class WalkthroughManager(context: Context) {

    companion object {
        private const val PREFS_NAME = "walkthrough"
        /**
         * One key per screen, so finishing one tour never hides another.
         */
        private fun seenKey(screen: String) = "tour_seen_$screen"
    }

    /**
     * Renaming the file or the key pattern makes every tour count as unseen again.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Which screen name's walkthrough is currently showing, or null when no tour is active. */
    private val _currentScreen = MutableStateFlow<String?>(null)
    val currentScreen: StateFlow<String?> = _currentScreen.asStateFlow()

    /** Active step index within [currentScreen]'s steps — meaningless when [currentScreen] is null. */
    private val _currentStep = MutableStateFlow(0)
    val currentStep: StateFlow<Int> = _currentStep.asStateFlow()

    /**
     * Starts [screen]'s walkthrough from step 0 — no-op when a tour is already active (an active
     * tour won't get interrupted), when [screen] was already seen, or when the screen has no
     * steps in [WalkthroughContent].
     */
    fun maybeAutoStart(screen: String) {
        if (_currentScreen.value != null) return
        if (prefs.getBoolean(seenKey(screen), false)) return
        if (WalkthroughContent.stepsForScreen(screen).isEmpty()) return
        _currentScreen.value = screen
        _currentStep.value = 0
    }

    /** Starts [screen]'s walkthrough unconditionally from step 0. Still no-op for a screen with
     *  no steps, rather than throwing. */
    fun startManual(screen: String) {
        // Ignores the seen flag and any active tour. A running tour is replaced without being
        // marked seen.
        if (WalkthroughContent.stepsForScreen(screen).isEmpty()) return
        _currentScreen.value = screen
        _currentStep.value = 0
    }

    /**
     * Advances to the next step of the active screen's tour. On the last step this finishes the
     * tour instead: marks [currentScreen] seen and clears both flows back to their idle values.
     * No-op when no tour is active.
     */
    fun next() {
        val screen = _currentScreen.value ?: return
        val steps = WalkthroughContent.stepsForScreen(screen)
        // With 3 steps the indices run 0..2, so next() on step 2 closes the tour. An empty list
        // gives -1 and closes at once.
        if (_currentStep.value < steps.size - 1) {
            _currentStep.value++
        } else {
            markSeenAndClose(screen)
        }
    }

    /** Abandons the active screen's tour from any point — marks it seen, exactly like finishing
     *  every step would, so it doesn't auto-start again. No-op when no tour is active. */
    fun skip() {
        val screen = _currentScreen.value ?: return
        markSeenAndClose(screen)
    }

    private fun markSeenAndClose(screen: String) {
        // apply() updates the in-memory value right away and writes to disk later, so a following
        // maybeAutoStart already sees the flag.
        prefs.edit().putBoolean(seenKey(screen), true).apply()
        _currentScreen.value = null
        _currentStep.value = 0
    }
}
