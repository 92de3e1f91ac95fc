package `is`.spatula.merchant.feature.main

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/** Onboarding CTA: enable push, remember that onboarding was shown, then dismiss. */
internal suspend fun runPushOnboardingCopy(
    viewModel: MainViewModel,
    onboardingPrefs: SharedPreferences,
    showPushOnboarding: MutableState<Boolean>,
) {
    // Suspends until enabling finishes, so the flag is saved and the prompt dismissed only after
    // that.
    viewModel.enablePushFromOnboarding()
    onboardingPrefs.edit().putBoolean("push_onboarding_shown", true).apply()
    showPushOnboarding.value = false
}
