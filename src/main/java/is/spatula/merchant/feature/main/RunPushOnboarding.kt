package `is`.spatula.merchant.feature.main

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/** Onboarding CTA: enable push, remember that onboarding was shown, then dismiss. */
internal suspend fun runPushOnboarding(
    viewModel: MainViewModel,
    onboardingPrefs: SharedPreferences,
    showPushOnboarding: MutableState<Boolean>,
) {
    viewModel.enablePushFromOnboarding()
    // The flag is saved whatever enablePushFromOnboarding returns, so onboarding is not offered
    // again after a failed enable.
    onboardingPrefs.edit().putBoolean("push_onboarding_shown", true).apply()
    showPushOnboarding.value = false
}
